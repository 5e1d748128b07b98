/*
 * Holds two nullable strings, stored under the JSON keys "localId" and "locale". readFromJson
 * reads them and writeToJson writes them back under the same keys, and equals and hashCode compare
 * by both values.
 */
package app.locale;

import log.JsonUtils;
import models.JsonConvertible;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class LocaleSettings implements JsonConvertible {

    private String localId;

    private String locale;

    public LocaleSettings() {}

    @Override
    public void readFromJson(JSONObject jsonObject) {
        // optString with a null fallback sets a field to null when its key is absent, so a partial
        // object wipes the field it lacks instead of keeping the earlier value.
        setLocalId(jsonObject.optString("localId", null));
        setLocale(jsonObject.optString("locale", null));
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing exact classes rather than using instanceof makes any subclass instance unequal
        // to a plain LocaleSettings.
        if (o == null || LocaleSettings.class != o.getClass()) return false;
        LocaleSettings that = (LocaleSettings) o;
        if (localId != null ? !localId.equals(that.localId) : that.localId != null) return false;
        return locale != null ? locale.equals(that.locale) : that.locale == null;
    }

    @Override
    public void writeToJson(JSONStringer json) throws JSONException {
        JsonUtils.writeValue(json, "localId", getLocalId());
        JsonUtils.writeValue(json, "locale", getLocale());
    }

    @Override
    public int hashCode() {
        // A null field counts as 0. For example, localId null and locale "x" give 31 * 0 + 120 =
        // 120.
        int result = localId != null ? localId.hashCode() : 0;
        result = 31 * result + (locale != null ? locale.hashCode() : 0);
        return result;
    }

    public String getLocalId() {
        return localId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
