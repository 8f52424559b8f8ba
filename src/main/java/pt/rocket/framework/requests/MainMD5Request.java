/*
 * Start-up "API info" call, answered as GET_API_INFO: the server lists the API sections with the
 * md5 of their current content, and the app versions it supports. The sections are saved in the
 * section table and the versions kept on the application. Callers may point it at another host
 * with the "host" parameter.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.ArrayList;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.database.SectionsTablesHelper;
import pt.rocket.view.objects.Section;

import retrofit2.Call;
import retrofit2.http.GET;

public class MainMD5Request extends BaseRequest<GenericResponse<ArrayList<Section>>, ArrayList<Section>> {

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.GET_API_INFO;
    }

    @Override
    protected void callAPIRequest() {
        IGetApiInfo apiInfo = mRetrofit.create(IGetApiInfo.class);
        apiInfo.call().enqueue(mCallback);
    }

    @Override
    protected Bundle parseSuccessResponse(GenericResponse<ArrayList<Section>> response, Response rawResponse) {
        // The list comes as "data" or, falling back, as "sections" of the metadata. Sections are
        // stored by name, so a newer md5 replaces the stored one.
        ArrayList<Section> sections = response.getMetadata().getData();
        if (sections != null) {
            SectionsTablesHelper.saveSections(sections);
        }
        // Only a response that carries versions replaces the known ones.
        if (response.getMetadata().getVersion() != null) {
            CustomApplication.INSTANCE.setVersionInfo(response.getMetadata().getVersion());
        }
        return new Bundle(mParameters);
    }

    public interface IGetApiInfo {
        @GET("main/md5/")
        Call<GenericResponse<ArrayList<Section>>> call();
    }
}
