/*
 * Tracks pending network requests by MD5 key and chains requests that must wait for another.
 * execute registers a request and either starts it or parks it in dependencies under the key of
 * its prerequisite. The shared notifier, handed to each request through Builder, reports finish,
 * failure or prerequisite failure, which starts or cancels the parked request. Both maps are
 * static HashMaps shared by every caller.
 */
package pt.rocket.framework;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import java.util.HashMap;

import pt.rocket.framework.requests.BaseRequest;
import pt.rocket.view.interfaces.IResponseCallback;
import pt.rocket.view.utils.Chronograph;

public final class RequestManager
{
	/**
	 * Requests not yet finished, keyed by their MD5; the notifier removes them on success or on
	 * prerequisite failure.
	 */
	private static final HashMap<String, BaseRequest> requests = new HashMap<>();

	/**
	 * Maps a prerequisite's MD5 to the MD5 of the one request waiting on it; a second waiter for
	 * the same prerequisite replaces the first.
	 */
	private static final HashMap<String, String> dependencies = new HashMap<>();

	private static final IRequestNotifier sRequestNotifierListener = new IRequestNotifier()
	{
		@Override
		public final void notifyState(String requestKey, int state)
		{
			switch (state)
			{
				// Removed before the waiter starts and before success is delivered, so
				// retryPendingRequests will not run it again.
				case 1: // request finished
					BaseRequest request = requests.remove(requestKey);
					if (null != request)
					{
						processDependencies(requestKey);
						request.triggerResponseSuccess();
					}
					break;
				case 2: // request failed
					// Unlike success, a failed request stays in requests, so retryPendingRequests
					// can run it again; its waiter is still started.
					request = requests.get(requestKey);
					if (null != request)
					{
						processDependencies(requestKey);
						request.triggerResponseFailure();
					}
					break;
				// Cascades: the request is dropped and its own waiter receives state 3 in turn, so
				// a chain where C waits on B and B on A is cleared link by link.
				case 3: // dependency did not succeed
					requests.remove(requestKey);
					processDependencies(requestKey, true);
					break;
			}
		}
	};

	public static BaseRequest execute(@NonNull BaseRequest request)
	{
		// Registered before starting so the notifier can find it even if the request reports back
		// at once.
		requests.put(request.getMD5(), request);
		if (!startRequest(request))
		{
			// Not started; parked under the prerequisite's MD5 until that request reports state 1,
			// 2 or 3.
			dependencies.put(request.getMD5DependentRequest(), request.getMD5());
		}
		return request;
	}

	public static void retryPendingRequests()
	{
		for (String md5 : requests.keySet())
		{
			if (!requests.get(md5).getIsExecuting())
			{
				final String md5Key = md5;
				// Each restart is posted to a Handler on the calling thread's Looper, so it runs
				// after this loop finishes iterating keySet.
				new Handler().post(new Runnable() {
					@Override
					public final void run()
					{
						BaseRequest request = requests.get(md5Key);
						if (null != request && null == request.getMD5DependentRequest())
						{
							Chronograph.start(request.getMD5(), request.getEventType());
							request.executeRequest();
						}
					}
				});
			}
		}
	}

	private static void processDependencies(String requestKey)
	{
		processDependencies(requestKey, false);
	}

	private static void processDependencies(String md5Request, boolean onlyCleanup)
	{
		String waitingRequest = dependencies.get(md5Request);
		if (waitingRequest != null)
		{
			dependencies.remove(md5Request);
			BaseRequest request = requests.get(waitingRequest);
			// clearDependencies comes before startRequest, which only starts a request whose
			// getMD5DependentRequest is null.
			request.clearDependencies();
			if (!onlyCleanup)
			{
				startRequest(request);
			}
			else
			{
				if (null != request.getRequestNotifier())
				{
					// notify the waiting request that its dependency did not succeed
					request.getRequestNotifier().notifyState(waitingRequest, 3);
				}
			}
		}
	}

	private static boolean startRequest(BaseRequest request)
	{
		// Returns false for a request with a prerequisite, telling execute to park it.
		if (null == request.getMD5DependentRequest())
		{
			Chronograph.start(request.getMD5(), request.getEventType());
			request.executeRequest();
			return true;
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	public static <T extends BaseRequest> Builder newRequest(T request)
	{
		return new Builder(request);
	}

	public static class Builder<T extends BaseRequest>
	{
		private final T mRequest;
		private String mMD5DependentRequest;
		private int mRequestPrio = 0;
		private Object mTag;
		private Bundle mParameters;
		private IResponseCallback mResponseCallback;

		public Builder(T request)
		{
			mRequest = request;
		}

		public Builder setMD5DependentRequest(String md5DependentRequest)
		{
			mMD5DependentRequest = md5DependentRequest;
			return this;
		}

		public Builder setTAG(Object tag)
		{
			mTag = tag;
			return this;
		}

		public Builder setParameters(Bundle params)
		{
			mParameters = params;
			return this;
		}

		public Builder setCallback(IResponseCallback callback)
		{
			mResponseCallback = callback;
			return this;
		}

		public Builder setRequestPriority(int request_priority)
		{
			mRequestPrio = request_priority;
			return this;
		}

		public String getmMD5DependentRequest()
		{
			return mMD5DependentRequest;
		}

		public int getRequestPrio()
		{
			return mRequestPrio;
		}

		public Object getmTag()
		{
			return mTag;
		}

		public IRequestNotifier getmRequestNotifier()
		{
			// Every request gets the same static notifier, which is how its state reports reach
			// the maps above.
			return RequestManager.sRequestNotifierListener;
		}

		public Bundle getmParameters()
		{
			return mParameters;
		}

		public IResponseCallback getmResponseCallback()
		{
			return mResponseCallback;
		}

		public T execute()
		{
			// Copies the builder's settings into the request unless it was already built from a
			// builder.
			if (!mRequest.isFromBuilder()) {
				mRequest.build(this);
			}
			return (T) RequestManager.execute(mRequest);
		}
	}

	public interface IRequestNotifier
	{
		void notifyState(String md5, int state);
	}
}
