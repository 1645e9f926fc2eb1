package com.yy.grace;

import java.util.Map;

/**
 * The tags of the request that an attempt sends, handed to the network.
 */
public class RequestTags {

    public final Map<Class<?>, Object> tags;

    /**
     * Holds the map it is given, not a copy, so changes show in the request's tags.
     */
    public RequestTags(Map<Class<?>, Object> tags) {
        this.tags = tags;
    }
}
