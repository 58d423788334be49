package calritec.geofencing;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;

import calritec.MyLog;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 *  Job which starts async background fetches of geofencing locations via FHGeofenceManager
 *  and finishes the job once the corresponding operation is no longer pending.
 */
public class FHGeofenceBackgroundFetchJob extends JobService {

  private FinishedListener mFinishedListener;
  private HashMap<Integer, JobParameters> mOperationId2JobParameters = new HashMap<>();
  private final Handler mHandler = new Handler();

  @Override
  public void onCreate() {
    // LOG_TAG is static, so this changes the tag of all later MyLog output in the process; it is
    // set before the first log call.
    MyLog.LOG_TAG = "f@h2_geo";
    MyLog.setDebugFromFlags(this);

    MyLog.d("FHGeofenceBackgroundFetchJob.onCreate()");
    super.onCreate();
    MyLog.d("FHGeofenceBackgroundFetchJob.onCreate(): starting QtLoader");

    // The fetch needs the Qt application; if it cannot start, the service stops itself.
    if(!QtStartHelper.startQtApplication(this)) {
      stopSelf();
      MyLog.e("FHGeofenceBackgroundFetchJob.onCreate(): Starting Qt application failed. Cannot start service.");
      return;
    }

    MyLog.d("FHGeofenceBackgroundFetchJob.onCreate(): starting QtLoader done");
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    MyLog.d("FHGeofenceBackgroundFetchJob.onDestroy()");

    // A destroyed job gets no more callbacks from the manager.
    FHGeofenceManager manager = FHGeofenceManager.getInstanceNoCreate();
    if (manager != null && mFinishedListener != null)
      manager.removeListener(mFinishedListener);

    // release Qt application instance when this job instance goes away
    QtStartHelper.releaseQtApplication(this);
  }

  /**
   * Each started job is tracked under the operation id its fetch returns.
   */
  @Override
  public boolean onStartJob(JobParameters jobParameters) {
    // User could have modified app permissions in the meantime.
    // If we have no permissions there is nothing to do, return false because we won't do any further processing here:
    if (!FHGeofenceHelper.hasLocationPermissions(this)) {
      MyLog.d("FHGeofenceBackgroundFetchJob.onStartJob: Have no location permissions, cannot use geofencing. Stopping job.");
      return false;
    }

    FHGeofenceManager manager = FHGeofenceManager.getOrCreateInstance(this.getApplication());
    int id = manager.onBackgroundFetchAction();
    MyLog.d("FHGeofenceBackgroundFetchJob.onStartJob: Started async operationId " + id);
    // The listener is added once per service instance and rechecks every tracked operation
    // whenever any fetch finishes.
    if (mFinishedListener == null) {
      mFinishedListener = new FinishedListener(this);
      manager.addListener(mFinishedListener);
    }

    mOperationId2JobParameters.put(id, jobParameters);

    // Work continues asynchronously; the listener will call jobFinished.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    MyLog.d("FHGeofenceBackgroundFetchJob.onStopJob()");
    // Parameters are compared by identity. The loop breaks right after remove, so the iterator is
    // never advanced over a modified map.
    for (Map.Entry<Integer, JobParameters> entry : mOperationId2JobParameters.entrySet()) {
      final JobParameters operationIdParameters = entry.getValue();
      if (operationIdParameters == jobParameters) {
        // remove map entry so that we don't later call jobFinished for it
        final Integer operationId = entry.getKey();
        MyLog.d("FHGeofenceBackgroundFetchJob.onStopJob(): Removing operationId " + operationId);
        mOperationId2JobParameters.remove(operationId);
        break;
      }
    }

    // don't reschedule the job
    return false;
  }

  /**
   * Finished ids are collected first and removed afterwards, because removing while iterating the
   * key set would throw ConcurrentModificationException. jobFinished(..., false) asks for no
   * reschedule.
   */
  private void checkFinishedJobs() {
    FHGeofenceManager manager = FHGeofenceManager.getInstanceNoCreate();

    // collect operations which are no longer pending and finish their jobs
    LinkedList<Integer> finishedOperationIds = null;
    for (int operationId : mOperationId2JobParameters.keySet()) {
      // no manager anymore? -> consider as finished
      if (manager == null || !manager.isOperationPending(operationId)) {
        if (finishedOperationIds == null)
          finishedOperationIds = new LinkedList<>();
        MyLog.d("Have finished operationId " + operationId);
        finishedOperationIds.add(operationId);
      }
    }

    if (finishedOperationIds != null) {
      for (int operationId : finishedOperationIds) {
        jobFinished(mOperationId2JobParameters.get(operationId), false);
        mOperationId2JobParameters.remove(operationId);
      }
    }
  }

  /**
   * Static class holding an explicit reference to the service.
   */
  private static class FinishedListener implements FHGeofenceManager.OperationFinishedListener {

    final FHGeofenceBackgroundFetchJob mService;

    FinishedListener(FHGeofenceBackgroundFetchJob service) {
      mService = service;
    }

    @Override
    public void onFetchAndUpdateDirtyLocationsAsyncFinished(int operationId, boolean wasStarted) {
      MyLog.d("FHGeofenceBackgroundFetchJob.notifyFetchAndUpdateDirtyLocationsAsyncFinishedMainThread(), operationId=" + operationId);
      mService.checkFinishedJobs();
    }

    @Override
    public void onLocationsModifiedFinished(int operationId, boolean permissionError) {
      // don't do anything.
    }
  }
}
