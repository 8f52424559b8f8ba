/*
 * Sends a shop description and banner change to customer/setshopinformation/ with one of three
 * POST forms, chosen from the "form_data" ContentValues in mParameters. A remove_banner flag that
 * is true or absent sends an empty image field. Otherwise an image path leads to a multipart
 * upload, and no path leads to a description-only form. Only one call is built, and it is enqueued
 * with mCallback.
 */
package pt.rocket.framework.requests;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

public class SetShopInformationRequest
        extends BaseRequest<GenericResponse<Void>,Void> {

    @Override protected void callAPIRequest() {
        SetShopDescritption apiServices = mRetrofit.create(SetShopDescritption.class);
        Call<GenericResponse<Void>> call;
        // "form_data" must be present: if it is missing, formData is null and the first
        // getAsString throws a NullPointerException.
        ContentValues formData = mParameters.getParcelable("form_data");

        String image = formData.getAsString("image");
        Boolean removeBanner = formData.getAsBoolean("remove_banner");
        // The File is built only from a non-null path, and nothing checks here that the file
        // exists.
        File file = image != null ? new File(image) : null;
        String shopDesc = formData.getAsString("shop_desc");

        // A missing remove_banner flag is treated like a removal request
        if (removeBanner == null || removeBanner) {
            // Unlike the other two branches, shopDesc is passed here without replacing null with
            // an empty string.
            call = apiServices.removeImage("", shopDesc);
        } else if(file != null) {
            shopDesc = shopDesc == null ? "" : shopDesc;
            // The file body and the description both use the multipart/form-data media type, and
            // the image part is named "image" with the file's own name.
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            MultipartBody.Part body =
                    MultipartBody.Part.createFormData("image", file.getName(), requestFile);
            RequestBody desc =
                    RequestBody.create(MediaType.parse("multipart/form-data"), shopDesc);
            // The description goes into a part map under "shop_desc", the same field name the
            // form-encoded variants use.
            HashMap<String, RequestBody> data = new HashMap<>();
            data.put("shop_desc", desc);
            call = apiServices.call(body, data);
        } else {
            shopDesc = shopDesc == null ? "" : shopDesc;
            call = apiServices.callWithoutImage(shopDesc);
        }

        call.enqueue(mCallback);
    }

    @NonNull @Override public EventType getEventType() {
        return EventType.SET_SHOP_INFO;
    }

    public interface SetShopDescritption {

        @Multipart @POST("customer/setshopinformation/")
        Call<GenericResponse<Void>> call(@Part MultipartBody.Part file,
                @PartMap() HashMap<String, RequestBody> descritpion);

        /**
         * With encoded = true the shop_desc value is sent as given, without further URL encoding.
         */
        @FormUrlEncoded @POST("customer/setshopinformation/")
        Call<GenericResponse<Void>> callWithoutImage(@Field(value = "shop_desc", encoded = true) String shopDesc);

        @FormUrlEncoded @POST("customer/setshopinformation/")
        Call<GenericResponse<Void>> removeImage(
                @Field("image") String image,
                @Field(value = "shop_desc", encoded = true) String shopDesc);
    }
}
