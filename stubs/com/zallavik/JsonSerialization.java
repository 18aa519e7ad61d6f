// Stand-in for the licensing library's com.zallavik.JsonSerialization: the Gson the library
// reads and writes its JSON with (services.EncryptedFileLicenseRepository). java.time values
// are written as ISO-8601 text.
package com.zallavik;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.ZonedDateTime;

public final class JsonSerialization {

    private JsonSerialization() {
    }

    public static Gson createGson() {
        return new GsonBuilder()
                        .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeAdapter().nullSafe())
                        .create();
    }

    private static final class ZonedDateTimeAdapter extends TypeAdapter<ZonedDateTime> {
        @Override
        public void write(JsonWriter out, ZonedDateTime value) throws IOException {
            out.value(value.toString());
        }

        @Override
        public ZonedDateTime read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            return ZonedDateTime.parse(in.nextString());
        }
    }
}
