/*
 * Fetches the list of about-page static blocks with a parameterless GET and hands the asynchronous
 * result to the callback inherited from BaseRequest.
 */
package pt.rocket.framework.requests;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import pt.rocket.framework.responses.GenericResponse;
import pt.rocket.framework.utils.EventType;
import pt.rocket.view.objects.AboutStaticBlock;

import retrofit2.Call;
import retrofit2.http.GET;

public class MainGetAboutBlocksRequest extends BaseRequest<GenericResponse<ArrayList<AboutStaticBlock>>, ArrayList<AboutStaticBlock>> {

  @NonNull
  @Override
  public EventType getEventType() {
    return EventType.GET_ABOUT_BLOCKS;
  }

  @Override
  protected void callAPIRequest() {
    IGetAboutBlocks api = mRetrofit.create(IGetAboutBlocks.class);
    Call<GenericResponse<ArrayList<AboutStaticBlock>>> call = api.call();
    // enqueue runs the call asynchronously, and mCallback from BaseRequest receives the result;
    // this class overrides no success parsing.
    call.enqueue(mCallback);
  }


  /**
   * Interface used for connection to send request
   */
  public interface IGetAboutBlocks {
    @GET("main/getaboutblocks/")
    Call<GenericResponse<ArrayList<AboutStaticBlock>>> call();
  }
}
