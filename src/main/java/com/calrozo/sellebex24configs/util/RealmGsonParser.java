/*
 * Builds a Gson instance that turns artist JSON into Realm list types. Three type adapters read
 * JSON into RealmList of RealmArtistString, ArtistToursRealmObject and ArtistDescrRealmObject.
 * Each adapter stamps every element it creates with the artistId passed to the factory method.
 * Tour and description fields are read by two static helpers that each consume one name/value pair
 * per call. The adapters' write methods have empty bodies, and an exclusion strategy drops fields
 * declared on RealmObject itself.
 */
package com.calrozo.sellebex24configs.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistDescrRealmObject;
import com.calrozo.sellebex24configs.artistsProfileEngine.ArtistToursRealmObject;
import com.calrozo.sellebex24configs.artistsProfileEngine.RealmArtistString;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;

/**
 * Gson configurator to parse realm and mapped for realm objects
 */
public class RealmGsonParser {
    /**
     * Each call creates a new Gson whose adapters capture artistId, so a Gson built for one artist
     * stamps that id on everything it parses, including JSON belonging to another artist.
     */
    public static Gson getDefaultGsonBuilder(final int artistId) {
        return new GsonBuilder()
                .setExclusionStrategies(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Only fields whose declaring class is exactly RealmObject are skipped;
                        // fields declared in subclasses are still mapped.
                        return f.getDeclaringClass().equals(RealmObject.class);
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .registerTypeAdapter(
                        new TypeToken<RealmList<RealmArtistString>>(){}.getType(),
                        new TypeAdapter<RealmList<RealmArtistString>>(){
                            @Override
                            public void write(JsonWriter out, RealmList<RealmArtistString> value) throws IOException {
                            }

                            @Override
                            public RealmList<RealmArtistString> read(JsonReader reader) throws IOException {
                                // Expects a JSON array of strings: ["rock","pop"] yields two
                                // RealmArtistString elements with values "rock" and "pop", both
                                // carrying artistId. A number element is read as its text, while
                                // null or an object makes nextString throw.
                                RealmList<RealmArtistString> result = new RealmList<>();
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    String serializingString = reader.nextString();
                                    RealmArtistString newRealmObject = new RealmArtistString();
                                    newRealmObject.setValue(serializingString);
                                    newRealmObject.setArtistId(artistId);
                                    result.add(newRealmObject);
                                }
                                reader.endArray();
                                return result;
                            }
                        })
                .registerTypeAdapter(
                        new TypeToken<RealmList<ArtistToursRealmObject>>(){}.getType(),
                        new TypeAdapter<RealmList<ArtistToursRealmObject>>(){

                            @Override
                            public void write(JsonWriter out, RealmList<ArtistToursRealmObject> value) throws IOException {
                            }

                            @Override
                            public RealmList<ArtistToursRealmObject> read(JsonReader reader) throws IOException {
                                // Expects an array of objects; the inner loop hands each
                                // name/value pair to the helper until the object has no more
                                // members.
                                RealmList<ArtistToursRealmObject> result = new RealmList<>();
                                // Here we will add our object mapping manually
                                reader.beginArray();
                                while (reader.hasNext()) {
                                    ArtistToursRealmObject newObj = new ArtistToursRealmObject();
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        parseNextFieldForArtistToursRealmObject(newObj, reader);
                                    }
                                    reader.endObject();

                                    // The tour switch has no artistId case, so the id always comes
                                    // from the factory argument, set after all fields are read.
                                    newObj.setArtistId(artistId);

                                    result.add(newObj);
                                }
                                reader.endArray();

                                return result;
                            }
                        })
                .registerTypeAdapter(
                        new TypeToken<RealmList<ArtistDescrRealmObject>>(){}.getType(),
                        new TypeAdapter<RealmList<ArtistDescrRealmObject>>(){

                            @Override
                            public void write(JsonWriter out, RealmList<ArtistDescrRealmObject> value) throws IOException {
                            }

                            @Override
                            public RealmList<ArtistDescrRealmObject> read(JsonReader reader) throws IOException {
                                // Unlike the other two adapters, this one expects a single JSON
                                // object rather than an array and wraps it in a list of size one:
                                // {"en":"x","ru":"y"} becomes one ArtistDescrRealmObject.
                                RealmList<ArtistDescrRealmObject> result = new RealmList<>();
                                // Here we will add our object mapping manually

                                ArtistDescrRealmObject newObj = new ArtistDescrRealmObject();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    parseNextFieldForDescrRealmObject(newObj, reader);
                                }
                                reader.endObject();

                                newObj.setArtistId(artistId);
                                result.add(newObj);

                                return result;
                            }
                        })
                .create();
    }

    /**
     * Reads one field name and its value; unknown names are passed to skipValue so the reader
     * stays positioned at the next name. nextInt throws if "id" or "orderBy" cannot be read as an
     * int.
     */
    private static void parseNextFieldForArtistToursRealmObject(ArtistToursRealmObject object, JsonReader reader) throws IOException {
        String name = reader.nextName();

        switch (name) {
            case "id": {
                object.setId(reader.nextInt());
                break;
            }
            case "dates": {
                object.setDates(reader.nextString());
                break;
            }
            case "place": {
                object.setPlace(reader.nextString());
                break;
            }
            case "ticketsLink": {
                object.setTicketsLink(reader.nextString());
                break;
            }
            case "orderBy": {
                object.setOrderBy(reader.nextInt());
                break;
            }
            default: {
                reader.skipValue();
                break;
            }
        }
    }

    /**
     * Same pattern for descriptions: only "en" and "ru" are kept, and both must be string or
     * number values.
     */
    private static void parseNextFieldForDescrRealmObject(ArtistDescrRealmObject object, JsonReader reader) throws IOException {
        String name = reader.nextName();

        switch (name) {
            case "en": {
                object.setEn(reader.nextString());
                break;
            }
            case "ru": {
                object.setRu(reader.nextString());
                break;
            }
            default: {
                reader.skipValue();
                break;
            }
        }
    }
}
