/*
 * Gson deserializer that passes the element, type and context to MessageStore.deserializeInstant
 * and returns its result unchanged.
 */
package com.zenvalin.aprsclient.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public final class InstantDeserializer implements JsonDeserializer
{
    public InstantDeserializer() {}

    @Override
    public final Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) 
    { 
        return MessageStore.deserializeInstant(jsonElement, type, jsonDeserializationContext); 
    }
}
