// Stand-in for GCM's InstanceID (play-services-iid, not served). There is no GCM server on this host:
// the app's instance is a random id kept in its own preferences, and a token for a sender and scope
// is made from them (the id, a digest of sender, scope and id); deleteToken revokes it, so the next
// getToken makes another one.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences mStore;

    private InstanceID(Context context) {
        mStore = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = "token|" + authorizedEntity + "|" + scope;
        String token = mStore.getString(key, null);
        if (token == null) {
            String id = getId();
            // Each token of a sender and scope differs from the ones revoked before it.
            int generation = mStore.getInt("generation|" + authorizedEntity + "|" + scope, 0);
            token = id + ":" + digest(authorizedEntity + "|" + scope + "|" + id + "|" + generation);
            mStore.edit().putString(key, token).commit();
        }
        return token;
    }

    public void deleteToken(String authorizedEntity, String scope) throws IOException {
        String generation = "generation|" + authorizedEntity + "|" + scope;
        mStore.edit().remove("token|" + authorizedEntity + "|" + scope)
                .putInt(generation, mStore.getInt(generation, 0) + 1).commit();
    }

    private String getId() {
        String id = mStore.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
            mStore.edit().putString("id", id).commit();
        }
        return id;
    }

    private static String digest(String input) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    input.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
