/*
 * Manages floating licenses on top of LicenseService. Activation, checks and borrowing add a
 * license identity to a tracked set, and release removes it. Activation can start a fixed-delay
 * background check for each license. Borrowing schedules a one-shot task that fires the expiration
 * subscriber. Both kinds of future are kept in maps keyed by identity and share one three-thread
 * scheduler. Release and borrow go through FloatingApi, which is either a Retrofit client or an
 * offline implementation, and they block the caller until the response arrives; cleanup releases
 * every tracked license and then shuts the scheduler down for good.
 */
package com.zallavik.floating.services;

import android.content.Context;

import com.google.gson.Gson;
import com.zallavik.JsonSerialization;
import com.zallavik.LicenseData;
import com.zallavik.dto.CheckResponse;
import com.zallavik.dto.LicenseRequest;
import com.zallavik.floating.api.FloatingApi;
import com.zallavik.floating.api.OfflineFloatingApi;
import com.zallavik.floating.config.FloatingConfiguration;
import com.zallavik.floating.dto.LicenseBorrowRequest;
import com.zallavik.floating.dto.LicenseBorrowResponse;
import com.zallavik.floating.subscribers.BorrowedLicenseExpirationSubscriber;
import com.zallavik.floating.subscribers.CheckLicenseSubscriber;
import com.zallavik.floating.subscribers.CleanupSubscriber;
import com.zallavik.identity.HardwareIdStrategy;
import com.zallavik.interceptor.AuthInterceptor;
import com.zallavik.model.ActivationLicense;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.services.LicenseService;

import io.reactivex.schedulers.Schedulers;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

@Slf4j
public class FloatingService {

    /**
     * Identities that releaseLicenses will release. The synchronized wrapper guards single calls,
     * and iteration is guarded by locking the set itself.
     */
    private final Set<LicenseIdentity> trackedLicenses = Collections.synchronizedSet(new HashSet<>());
    /**
     * Holds the fixed-delay check future for each identity, so that a restart or a release can
     * cancel the earlier one.
     */
    private final Map<LicenseIdentity, ScheduledFuture<?>> periodicChecks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds one-shot borrow-expiration futures. An entry is removed when it fires or when the
     * license is released, so the map size counts pending borrows.
     */
    private final Map<LicenseIdentity, ScheduledFuture<?>> onBorrowExpiredHooks = Collections.synchronizedMap(new HashMap<>());

    private final FloatingConfiguration configuration;
    private final LicenseService licenseService;
    private final Gson gson;
    private final FloatingApi floatingApi;
    private final CheckLicenseSubscriber checkLicenseSubscriber;
    private final BorrowedLicenseExpirationSubscriber borrowExpiredSubscriber;
    private final ScheduledExecutorService scheduler;

    public FloatingService(FloatingConfiguration config) {
        this.configuration = config;
        this.licenseService = LicenseService.create(config);
        // Must be built before buildFloatingApi runs on the next line, which reads gson for its
        // converter.
        this.gson = JsonSerialization.createGson();
        this.floatingApi = config.isOfflineMode() ? new OfflineFloatingApi() : buildFloatingApi();
        this.checkLicenseSubscriber = config.getCheckLicenseSubscriber();
        this.borrowExpiredSubscriber = config.getBorrowedLicenseExpirationSubscriber();
        // Shared by periodic checks and borrow-expiration hooks. After shutdownScheduler or
        // cleanup, later scheduling calls are rejected by the executor.
        this.scheduler = Executors.newScheduledThreadPool(3);
    }

    public LicenseData activateLicense(ActivationLicense activationLicense, Context context) throws ZallaVikException {
        var license = licenseService.activateLicense(activationLicense, context);

        // Tracking happens only after activation succeeds; if activateLicense throws, nothing is
        // tracked or scheduled.
        trackLicense(activationLicense);

        var floatingTimeout = license.getData().getFloatingTimeout();
        // If the periodic check is disabled or the floating timeout is null, the license is only
        // tracked.
        if(configuration.isEnablePeriodicCheck() && floatingTimeout != null)
            startPeriodicChecks(context, activationLicense, floatingTimeout);

        return license.getData();
    }

    public void releaseLicense(LicenseIdentity req, Context context) throws ZallaVikException {
        var checkRequestBuilder = LicenseRequest.builder();
        sharedBuilder(checkRequestBuilder, req, context);

        var request = checkRequestBuilder.build();

        // Untracking comes before the server call, so the identity's checks and borrow hook are
        // cancelled with interrupt even if the release request then fails.
        untrackLicense(req);

        // subscribeOn moves the request to the io scheduler while blockingGet waits on the calling
        // thread. A failed call surfaces from blockingGet.
        floatingApi.releaseLicense(request)
                .subscribeOn(Schedulers.io())
                .blockingGet();
    }

    public CheckResponse checkLicense(LicenseIdentity req, Context context) throws ZallaVikException {
        var checkResponse = licenseService.checkLicense(req, context);

        // Every successful check, background ones included, re-adds the identity, so licenses that
        // have only been checked are released by releaseLicenses too.
        trackLicense(req);

        return checkResponse;
    }

    public void shutdownScheduler() {
        if(scheduler != null) {
            // shutdownNow drops queued tasks and attempts to interrupt checks that are running.
            scheduler.shutdownNow();
        }
    }

    public LicenseBorrowResponse borrowLicense(LicenseIdentity req, ZonedDateTime borrowUntilDate, Context context) throws ZallaVikException {
        var checkRequestBuilder = LicenseBorrowRequest.builder();
        sharedBuilder(checkRequestBuilder, req, context);

        var request = checkRequestBuilder.borrowedUntil(borrowUntilDate).build();

        var licenseBorrowResponse = floatingApi.borrowLicense(request)
                .subscribeOn(Schedulers.io())
                .blockingGet();

        // Delay for the expiration hook, measured from now. A borrowedUntil two hours ahead gives
        // 7200 seconds; a past date gives a negative delay, which the scheduler runs at once.
        var secondsUntilExpiration = ChronoUnit.SECONDS.between(Instant.now(), licenseBorrowResponse.getBorrowedUntil());

        trackLicense(req);
        setOnBorrowExpiredHook(req, licenseBorrowResponse, secondsUntilExpiration);

        return licenseBorrowResponse;
    }

    public boolean deactivateLicense(LicenseIdentity licenseIdentity, Context context) {
        return licenseService.deactivateLicense(licenseIdentity, context);
    }

    public void addConsumption(LicenseIdentity activationLicense, int consumption, Context context) {
        licenseService.addConsumption(activationLicense, consumption, context);
    }

    public InstallationFile installationFile(LicenseIdentity activationLicense, Context context) {
        return licenseService.installationFile(activationLicense, context);
    }

    /**
     * Cleanup method for when the application is closing or you want to release all the licenses the instance
     * is using.
     */
    public void releaseLicenses(Context context) {
        // Holds the set's monitor for the whole loop. The first failure ends the loop as a
        // ZallaVikException, and later licenses stay unreleased.
        synchronized (trackedLicenses) {
            for (var iterator = trackedLicenses.iterator(); iterator.hasNext(); ) {
                try {
                    var licenseIdentity = iterator.next();

                    releaseLicense(licenseIdentity, context);

                    // Deactivation is added only under the ONCE_PER_PROCESS identity strategy, and
                    // its boolean result is not checked.
                    if (HardwareIdStrategy.ONCE_PER_PROCESS.equals(configuration.getIdentityProvider()))
                        licenseService.deactivateLicense(licenseIdentity, context);
                } catch(Exception e) {
                    throw new ZallaVikException("Error releasing licenses");
                }
            }
        }
    }

    public void cleanupAsync(Context context, CleanupSubscriber cleanupSubscriber) {
        new Thread(() -> {
            try {
                // onSuccess sits inside the try, so an exception thrown by it also reaches
                // onError.
                cleanup(context);
                cleanupSubscriber.onSuccess();
            } catch (Exception e) {
                cleanupSubscriber.onError(e);
            }
        }).start();
    }

    /**
     * Cleanup all the licenses and checking threads
     * this method is synchronous meaning it should block the thread it is being executed on.
     */
    public void cleanup(Context context) {
        // If releaseLicenses throws, the scheduler shutdown below is not reached.
        releaseLicenses(context);
        if(scheduler != null)
            scheduler.shutdownNow();
    }

    /**
     * @return the number of licenses that the current instance is tracking.
     */
    public int getTrackedLicenseCount() {
        return trackedLicenses.size();
    }

    /**
     * @return the number of licenses that the current instance is checking periodically
     */
    public int getPeriodicallyCheckedLicenseCount() {
        return periodicChecks.size();
    }

    /**
     * @return the number of borrowed licenses that are currently being tracked
     */
    public int getBorrowedLicenseCount() {
        return onBorrowExpiredHooks.size();
    }

    /**
     * Fills the fields both request types share, so LicenseBorrowRequest's builder can be passed
     * as well. It changes the builder in place, and callers ignore the return value. The hardware
     * ID is fetched from the identity provider on each call.
     */
    private LicenseRequest.LicenseRequestBuilder<?,?> sharedBuilder(LicenseRequest.LicenseRequestBuilder<?,?> builder, LicenseIdentity req, Context context) {
        return builder
                .product(configuration.getProductCode())
                .hardwareId(licenseService.getIdentityProvider().getDeviceId(context))
                .licenseKey(req.getLicenseKey())
                .username(req.getUsername());
    }

    /**
     * Runs one periodic check on a scheduler thread. Exceptions from the subscriber are caught and
     * logged because a fixed-delay task that throws is never run again.
     */
    private void checkInBackground(LicenseIdentity androidLicenseRequest, Context context) {
        try {
            var licenseCheckResponse = this.checkLicense(androidLicenseRequest, context);

            try {
                checkLicenseSubscriber.onSuccess(licenseCheckResponse);
            } catch(Exception e) {
                log.error("Exception in CheckSubscriber: ", e);
            }
        } catch (ZallaVikException e) {
            log.error("Exception on license check:", e);

            try {
                checkLicenseSubscriber.onError(androidLicenseRequest, e);
            } catch(Exception e1) {
                log.error("Exception in CheckSubscriber: ", e1);
            }
        }
    }

    private FloatingApi buildFloatingApi() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(configuration.getRequestLogging());

        // AuthInterceptor is added before logging, so the logging interceptor sees the request as
        // AuthInterceptor passes it on. Connect and read each time out after 60 seconds.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new AuthInterceptor(configuration))
                .addInterceptor(httpLoggingInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(configuration.getApiUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();

        return retrofit.create(FloatingApi.class);
    }

    private void trackLicense(LicenseIdentity req) {
        trackedLicenses.add(req);
    }

    private void untrackLicense(LicenseIdentity req) {
        // Both cancellations interrupt a task already running, unlike the non-interrupting cancel
        // in startPeriodicChecks.
        trackedLicenses.remove(req);
        stopPeriodicChecks(req, true);
        removeOnBorrowExpiredHook(req, true);
    }

    /**
     * Cancelling first keeps one schedule per identity, since put alone would drop the old
     * future's reference while it kept running. Both the delay and the period are 30 × timeout
     * seconds, half the floating timeout: 10 minutes gives a check every 300 seconds.
     */
    private void startPeriodicChecks(Context context, LicenseIdentity req, int floatingTimeoutInMinutes) {
        // stop existing check just in case
        stopPeriodicChecks(req, false);

        // The initial delay equals the period, so the first check comes one period after
        // activation, not at once.
        var scheduledFuture = scheduler.scheduleWithFixedDelay(
                () -> checkInBackground(req, context),
                30L * floatingTimeoutInMinutes,
                30L * floatingTimeoutInMinutes,
                TimeUnit.SECONDS);

        periodicChecks.put(req, scheduledFuture);
    }

    private void stopPeriodicChecks(LicenseIdentity req, boolean interruptIfRunning) {
        var scheduledFuture = periodicChecks.remove(req);
        if(scheduledFuture != null) {
            scheduledFuture.cancel(interruptIfRunning);
        }
    }

    private void setOnBorrowExpiredHook(LicenseIdentity req, LicenseBorrowResponse licenseBorrowResponse, long borrowSeconds) {
        ScheduledFuture<?> scheduledFuture = scheduler.schedule(() -> {
            // The hook removes its own entry before notifying, so getBorrowedLicenseCount already
            // excludes it when the subscriber runs.
            onBorrowExpiredHooks.remove(req);
            borrowExpiredSubscriber.onBorrowedLicenseExpiration(licenseBorrowResponse);
        }, borrowSeconds, TimeUnit.SECONDS);

        this.onBorrowExpiredHooks.put(req, scheduledFuture);
    }

    private void removeOnBorrowExpiredHook(LicenseIdentity req, boolean interruptIfRunning) {
        ScheduledFuture<?> scheduledFuture = onBorrowExpiredHooks.remove(req);
        if(scheduledFuture != null) {
            scheduledFuture.cancel(interruptIfRunning);
        }
    }
}
