/*
 * Fetches country settings from the server and merges them into the stored country record whose
 * ISO code came in the request parameters. callAPIRequest records the send time before sending.
 * parseSuccessResponse then looks up the stored country, updates it from the response, saves it
 * and publishes it as the response object.
 */
package pt.rocket.framework.requests;

import android.os.Bundle;
import android.support.annotation.NonNull;

import de.akquinet.android.androlog.Log;

import okhttp3.Response;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.app.CustomApplication;
import pt.rocket.view.database.CountriesTableHelper;
import pt.rocket.view.objects.Country;

import retrofit2.Call;
import retrofit2.http.GET;

public class MainGetBobSettingsRequest extends BaseRequest<GenericResponse<Country>, Country> {

  @NonNull
  @Override
  public EventType getEventType() {
    return EventType.GET_BOB_SETTINGS_EVENT;
  }

  @Override
  protected void callAPIRequest() {
    // The timestamp is written when the call is sent, not when it succeeds, so a failed request
    // still counts as the last execution.
    CustomApplication.INSTANCE.setLastBobExecution(System.currentTimeMillis());

    IGetBobSettings getBobSettings = mRetrofit.create(IGetBobSettings.class);
    Call<GenericResponse<Country>> call = getBobSettings.call();
    call.enqueue(mCallback);
  }

  @Override
  protected Bundle parseSuccessResponse(GenericResponse<Country> response, Response rawResponse) {
    String countryIso = mParameters.getString("country_iso");
    Bundle result = new Bundle(mParameters);// Saves previous bundle data to the newer bundle

    Log.d(TAG, "RETROFIT -> success: countryIso=" + countryIso);

    // Update the stored country with the received settings
    Country country = CountriesTableHelper.getCountry(countryIso, false);

    // If no stored country matches the ISO code, the received settings are dropped and the
    // returned bundle only repeats the parameters.
    if (country != null) {
      country.updateValues(response.getMetadata().getData());
      CountriesTableHelper.saveCountry(country);
      updateResponseObject(country);
    }

    return result;
  }

  /**
   * Interface used for connection to send request
   */
  public interface IGetBobSettings {
    @GET("main/getbobsettings/")
    Call<GenericResponse<Country>> call();
  }
}
