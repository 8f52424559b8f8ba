// Stand-in for the push SDK's JsonAdapter, which no registry serves: base of the readers that rebuild platform
// objects (Intent, layout params) from JSON.
package com.ad4screen.sdk.common.json.adapters.base;

import com.ad4screen.sdk.common.json.JsonReadable;

public abstract class JsonAdapter implements JsonReadable
{
}
