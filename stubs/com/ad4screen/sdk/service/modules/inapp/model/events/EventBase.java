// Stand-in for the push SDK's EventBase, which no registry serves: generic entry point for reading in-app events:
// parse picks the concrete event from the class key the JSON carries, as StateBase does for states.
package com.ad4screen.sdk.service.modules.inapp.model.events;

import com.ad4screen.sdk.common.json.JsonConverter;
import com.ad4screen.sdk.common.json.JsonReadable;
import com.ad4screen.sdk.common.json.JsonWritable;
import com.ad4screen.sdk.service.modules.inapp.events.composite.AllCompositeEvent;
import com.ad4screen.sdk.service.modules.inapp.events.composite.AnyCompositeEvent;
import com.ad4screen.sdk.service.modules.inapp.events.simple.ConcreteEvent;
import com.ad4screen.sdk.service.modules.inapp.events.simple.RegexEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class EventBase implements JsonReadable, JsonWritable
{
    public EventBase()
    {
    }

    /**
     * @return the event read by the first type whose key the content holds, or this generic instance if none
     */
    public EventBase parse(String content) throws JSONException
    {
        EventBase[] instances = {new ConcreteEvent(), new RegexEvent(), new AllCompositeEvent(), new AnyCompositeEvent()};
        JSONObject json = new JSONObject(content);
        for (EventBase instance : instances)
        {
            if (!json.isNull(instance.getClassKey()))
            {
                return new JsonConverter().read(content, instance);
            }
        }
        return this;
    }

    @Override
    public Object fromJSON(String content) throws JSONException
    {
        return parse(content);
    }

    @Override
    public JSONObject toJSON() throws JSONException
    {
        return null;
    }

    @Override
    public String getClassKey()
    {
        return null;
    }

    public Long getCode()
    {
        return null;
    }

    public String getValue()
    {
        return null;
    }
}
