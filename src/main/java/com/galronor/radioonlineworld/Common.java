/*
 * Keeps app-wide state for the radio player in one Application object: country and station lists,
 * the paging tracker, the current station, the music service and its running flag, and the
 * sleep-timer and record-folder settings. These are plain fields whose setters do no checking. On
 * creation it stores the application context statically, applies the saved theme and sets a
 * default TLS socket factory for HttpsURLConnection. startMusicService reads both the current
 * station and the static context, so it needs onCreate to have run and a station to have been set.
 */
package com.galronor.radioonlineworld;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

import com.galronor.radioonlineworld.model.ChunkTracker;
import com.galronor.radioonlineworld.model.Country;
import com.galronor.radioonlineworld.model.Station;
import com.galronor.radioonlineworld.service.MusicService;
import com.galronor.radioonlineworld.util.AppUtils;
import com.galronor.radioonlineworld.util.ThemeHelper;

import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class Common extends MultiDexApplication {
    /**
     * Static so code without a Context can reach the application context through getAppContext; it
     * is null until onCreate runs.
     */
    private static Context appContext;
    private String recordFolder;
    private ArrayList<Country> countries;
    private ArrayList<Station> stations;
    private int stationPlayCount;
    private ChunkTracker pager;
    private Station currentStation;
    private MusicService musicService;
    private boolean serviceRunning = false;
    private int sleepTimerMinutes;
    /**
     * Public and read or written directly by callers; nothing in this class assigns it.
     */
    public int audioSessionId;
    private String stationListCountry;

    public static Context getAppContext() {
        return appContext;
    }

    public String getRecordFolder() {
        return recordFolder;
    }

    public void setStationPlayCount(int count) {
        this.stationPlayCount = count;
    }

    public void setPager(ChunkTracker pager) {
        this.pager = pager;
    }

    public void setCurrentStation(Station station) {
        this.currentStation = station;
    }

    public void setMusicService(MusicService musicService) {
        this.musicService = musicService;
    }

    public void setRecordFolder(String recordFolder) {
        this.recordFolder = recordFolder;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }

    public void setServiceRunning(boolean serviceRunning) {
        this.serviceRunning = serviceRunning;
    }

    public String getStationListCountry() {
        return stationListCountry;
    }

    public void setSleepTimerMinutes(int minutes) {
        this.sleepTimerMinutes = minutes;
    }

    public void setStationListCountry(String stationListCountry) {
        this.stationListCountry = stationListCountry;
    }

    public void setStations(ArrayList<Station> stations) {
        this.stations = stations;
    }

    public ArrayList<Country> getCountries() {
        return this.countries;
    }

    public ArrayList<Station> getStations() {
        return this.stations;
    }

    public int getStationPlayCount() {
        return this.stationPlayCount;
    }

    public ChunkTracker getPager() {
        return this.pager;
    }

    public Station getCurrentStation() {
        return this.currentStation;
    }

    public MusicService getMusicService() {
        return musicService;
    }

    public int getSleepTimerMinutes() {
        return sleepTimerMinutes;
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    /**
     * Does nothing while no current station is set; otherwise it starts MusicService with an
     * intent that carries no extras.
     */
    public void startMusicService() {
        if (getCurrentStation() == null) return;
        Intent stationIntent = new Intent(appContext, MusicService.class);

        // From API 26 a background app must use startForegroundService, and the service must then
        // call startForeground shortly after; older releases use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(stationIntent);
        } else {
            appContext.startService(stationIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored before anything else so the static getter works for the rest of startup.
        Common.appContext = getApplicationContext();

        // Reads the stored "themePref" preference, falling back to "light" when none is saved, and
        // applies it before any activity is created.
        String theme = AppUtils.getPreference(this, "themePref", "light");
        ThemeHelper.applyTheme(theme);

        // Any failure here is only printed, so startup goes on with the platform's default socket
        // factory.
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(getApplicationContext());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are validated
            sslContext.init(null, null, new SecureRandom());
            // Every later HttpsURLConnection in the process uses this factory unless a connection
            // is given its own.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
