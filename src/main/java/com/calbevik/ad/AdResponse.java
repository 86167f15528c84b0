/*
 * Parsed ad response shared by all of its AdItems; ads holds AdItem objects in server order.
 */
package com.calbevik.ad;

import java.util.List;

class AdResponse
{
    String timestamp;
    DeviceId source;
    List ads;
    String type;
    int width;
    int height;
}
