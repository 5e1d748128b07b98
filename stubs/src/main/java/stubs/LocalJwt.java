// Part of the stand-ins: the unsigned local tokens ("alg": "none") the sign-in stand-ins hand out.
package stubs;

import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class LocalJwt {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private LocalJwt() {
    }

    /** An unsigned JWT ("alg": "none", empty signature) holding these claims. */
    public static String unsigned(JSONObject claims) {
        String header = Base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), FLAGS);
        String payload = Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8), FLAGS);
        return header + "." + payload + ".";
    }

    /** A JWT's payload, or null when the token is not a JWT or its payload cannot be read. */
    public static JSONObject payload(String jwt) {
        if (jwt == null) {
            return null;
        }
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            return new JSONObject(new String(Base64.decode(parts[1], FLAGS), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }
}
