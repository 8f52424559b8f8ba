// Stand-in for the push SDK's PushFormat, which no registry serves: the notification format a push module is given;
// nothing here reads it.
package com.ad4screen.sdk.common.push;

public class PushFormat
{
}
