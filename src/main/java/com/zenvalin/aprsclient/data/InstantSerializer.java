/*
 * Gson serializer that casts the source to Instant and delegates to MessageStore.serializeInstant,
 * so a non-Instant source throws ClassCastException.
 */
package com.zenvalin.aprsclient.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.time.Instant;

public final class InstantSerializer implements JsonSerializer
{
    public InstantSerializer() {}

    @Override
    public final JsonElement serialize(Object src, Type type, JsonSerializationContext jsonSerializationContext) 
    { 
        return MessageStore.serializeInstant((Instant) src, type, jsonSerializationContext); 
    }
}
