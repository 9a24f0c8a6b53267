/*
 * Holds a group's title, its options and a list of Settings, read from JSON under the keys named
 * in @SerializedName. There are no setters, so values come only from deserialization, and getTitle
 * fulfils Titled.
 */
package ru.zenrenix.taxophone.provider.vtm_group_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import common.Titled;

import settings.Settings;

import java.util.ArrayList;

public class VtmGroupInfo implements Titled {

    @SerializedName("title")
    private String title;

    @SerializedName("options")
    private Options options;

    @SerializedName("tm_keys")
    private ArrayList<Settings> tmKeys;

    public Options getOptions() {
        return options;
    }

    public ArrayList<Settings> getTmKeys() {
        return tmKeys;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Keep
    public static class Options {
        @SerializedName("yandex_metrika_api_key")
        private String yandexMetricApiKey;

        /**
         * A missing key leaves this false.
         */
        @SerializedName("use_yandex_metrika")
        private boolean useYandexMetric;

        public String getYandexMetricApiKey() {
            return yandexMetricApiKey;
        }

        public boolean isUseYandexMetric() {
            return useYandexMetric;
        }
    }
}
