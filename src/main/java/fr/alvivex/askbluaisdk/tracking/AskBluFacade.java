/*
 * Tracks gameplay events for the askblu.ai service and asks it whether the next stage should be
 * easier or harder. The public static methods of AskBluFacade store the calling Activity and
 * forward to the DiffSession singleton. DiffSession builds event and request bodies, applies the
 * stored lock and pop modes, and hands the bodies to EventRouter, which POSTs them as JSON on
 * AsyncTask threads. PrefsStore keeps all persistent state in the askbluai_sdk shared preferences
 * and in a serialized offline event file, both reached through the stored Activity. Server replies
 * return through EventRouter's static session to DiffSession's four callbacks, which set the flags
 * that hasAnswer and getDiff read; the API key, device id and router are set only by init.
 */
package fr.alvivex.askbluaisdk.tracking;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import fr.alvivex.askbluaisdk.askbluai_PublicSettings.askbluai_Diff;
import fr.alvivex.askbluaisdk.askbluai_PublicSettings.askbluai_Helped;
import fr.alvivex.askbluaisdk.askbluai_PublicSettings.askbluai_How;
import fr.alvivex.askbluaisdk.askbluai_PublicSettings.askbluai_Result;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DiffSession.getInstance creates the singleton on first use, so the null checks in these entry
 * points always pass. Calls reach DiffSession even before init has run, while its apiKey and
 * deviceId are still null.
 */
public final class AskBluFacade {

    /**
     * The Activity last passed to any entry point. Every PrefsStore read and write and the network
     * check go through it, so it must be set before any PrefsStore method runs.
     */
    private static Activity activity;
    
    // ***** Functions used by askBLU.ai Android SDK *****

    public static void onStart(Activity a) {
    	// Every entry point stores the activity first because PrefsStore reads preferences and
    	// files through it. Both are the application's, so every activity class shares the saved
    	// state.
    	AskBluFacade.activity = a;
    	
    	// The temporary start timestamp is written in seconds by sendEvent each time a start,
    	// install or reinstall event is built. A new start event is sent only when more than 2
    	// seconds have passed since then: a stored 1000 with now 1002 gives 2 and sends nothing,
    	// while 1003 sends one. A stored 0 always qualifies.
    	long startTempTimestamp = PrefsStore.getStartTempTimestamp();
    	long timeDiff = PrefsStore.nowSeconds() - startTempTimestamp;
    	if (timeDiff > 2 && DiffSession.getInstance() != null) {
    		DiffSession.getInstance().sendStart();
    	}
    }

    /**
     * The stage tag comes from the session, as set by the last startStage, startStageWithScore or
     * respawnStage, not from the caller. The three enums are sent as their integer values in a
     * stageEnded event.
     */
    public static void endStage(Activity a, askbluai_Result result, askbluai_How how, askbluai_Helped helped) {
    	AskBluFacade.activity = a;
        if (DiffSession.getInstance() != null) {
            DiffSession.getInstance().endStage(DiffSession.getInstance().stageTag, result.getValue(), how.getValue(), helped.getValue());
        }
    }

    public static void startStage(Activity a, String stageTag) {
    	AskBluFacade.activity = a;
        if (DiffSession.getInstance() != null) {
            // sendStageStarted takes the tag as an argument, so updating the session tag
            // afterwards does not change the event sent.
            DiffSession.getInstance().sendStageStarted(stageTag);
            DiffSession.getInstance().stageTag = stageTag;
        }
    }

    public static void startStageWithScore(Activity a, String stageTag, float gameScore) {
    	AskBluFacade.activity = a;
        if (DiffSession.getInstance() != null) {
            // Same as startStage, except that the stageStarted event also carries the float score.
            DiffSession.getInstance().recordScore(stageTag, gameScore);
            DiffSession.getInstance().stageTag = stageTag;
        }
    }

    public static void init(Activity a, String appKey, boolean passiveMode) {
    	AskBluFacade.activity = a;
        // startSession does its work only while the session has no device id. Later calls to init,
        // even with another key, therefore change nothing in memory.
        DiffSession.getInstance().startSession(appKey, passiveMode);
    }

    public static void touchActivity(Activity a) {
    	AskBluFacade.activity = a;
        if (DiffSession.getInstance() != null) {
            // The current time in seconds becomes the last activity time, reported as
            // lastActivityStamp in later events and requests.
            PrefsStore.saveActivityTimestamp(PrefsStore.nowSeconds());
        }
    }

    public static void respawnStage(Activity a, String stageTag) {
    	AskBluFacade.activity = a;
        if (DiffSession.getInstance() != null) {
            // Starts a new difficulty cycle for the tag. beginStage clears any pending answer and,
            // when requests are allowed, posts a diff request whose answer getDiff later returns.
            // No stage event is sent here.
            DiffSession.beginStage(stageTag);
        }
    }

    public static void resumeStage(Activity a) {
    	AskBluFacade.activity = a;
        if (DiffSession.getInstance() != null) {
            // Reports a stageRespawned event for the tag currently held by the session.
            DiffSession.getInstance().sendStageRespawned(DiffSession.getInstance().stageTag);
        }
    }

    public static boolean hasAnswer(Activity a) {
    	AskBluFacade.activity = a;
        if (DiffSession.getInstance() != null) {
            // After respawnStage this becomes true in one of three ways: when the server answers,
            // when the request fails or cannot be sent offline, or at once when requests are
            // locked. getDiff clears these flags again.
            return DiffSession.getInstance().isAnswerReady();
        } else {
            return false;
        }
    }

    public static askbluai_Diff getDiff(Activity a) {
    	AskBluFacade.activity = a;
        if (DiffSession.getInstance() != null) {
            // consumeDiff picks the answer, reports it in an answerUsed event, saves it as the
            // last difficulty and resets the answer slots.
            return DiffSession.getInstance().consumeDiff();
        } else {
            PrefsStore.saveLastDiff(askbluai_Diff.DEFAULT);
            return askbluai_Diff.DEFAULT;
        }
    }
    
    /**
     * Static helpers over the askbluai_sdk preferences and the offline event file. The start,
     * temporary start, activity and install timestamps are in seconds; the request and response
     * timestamps are in milliseconds. Every write uses apply, which updates the in-memory
     * preferences at once, so a read right after a write sees the new value.
     */
    private static class PrefsStore {

        private static final String PREFERENCES_NAME = "askbluai_sdk";

        private static void promoteStartTimestamp() {	//copy the temporary start timestamp to the start timestamp
        	// Runs when an initialization event fails, or when its reply lacks sameSession. The
        	// time of the last start event built then becomes the value reported as
        	// lastStartStamp. When no temporary value exists, 0 is copied.
        	SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        	long tempTimeStamp = settings.getLong("ASKBLU_LAST_START_TEMP_TIMESTAMP", 0);
        	
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putLong("ASKBLU_LAST_START_TIMESTAMP", tempTimeStamp);
		    editor.apply();
        }

        // Start timestamp management (timestamp in unix seconds,
        // 0 = launch event never sent)

        private static long getStartTimestamp() {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            return settings.getLong("ASKBLU_LAST_START_TIMESTAMP", 0);
        }

        private static long getStartTempTimestamp() {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            return settings.getLong("ASKBLU_LAST_START_TEMP_TIMESTAMP", 0);
        }

        // Request/response timestamp (timestamp in unix ms,
        // negative value = no pending req or answers already given)
        private static long getRequestTimestamp() {
        	SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        	return settings.getLong("ASKBLU_LAST_REQUEST_TIMESTAMP", -1);
        }

        private static long getResponseTimestamp() {
        	SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        	return settings.getLong("ASKBLU_LAST_RESPONSE_TIMESTAMP", -1);
        }

        private static boolean isNetworkConnected() {
            // Checks only whether an active network reports itself as connected. When this is
            // false, sendEvent leaves the event in the queue and sendRequest fails the request at
            // once.
            ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        }

        // Install/first launch management (map contains NEW_INSTALL on first launch)
        private static Map<String, String> initInstallInfo() {
            // The stored device identifier doubles as the install marker, so its absence means
            // first launch. A random UUID and the install date in seconds are stored together, so
            // getDeviceId returns non-null once this has run.
            boolean isNewInstall = false;
            
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            
            String identifier = settings.getString("ASKBLU_DEVICE_IDENTIFIER", null);
            if (identifier == null) {
            	isNewInstall = true;
            }
            
            if (isNewInstall) {
            	UUID uuid = UUID.randomUUID();
            	//store install date
            	SharedPreferences.Editor editor = settings.edit();
			    editor.putLong("ASKBLU_APP_INSTALL_DATE", PrefsStore.nowSeconds());
			    editor.putString("ASKBLU_DEVICE_IDENTIFIER", uuid.toString());
			    editor.apply();
			}
            
            Map<String, String> map = new HashMap<>();
            if (isNewInstall) {
                map.put("NEW_INSTALL", "true");
            }
            return map;
        }

        // Get persistent identifier
        private static String getDeviceId() {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            return settings.getString("ASKBLU_DEVICE_IDENTIFIER", null);
        }

        // Get application version
        private static String getAppVersion() {
            // An empty string is returned when the package lookup fails.
            String version = "";
            try {
        	    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        	    version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
            return version;
        }

        // Get device model
        private static String getDeviceModel() {
            return android.os.Build.MODEL;
        }

        // Get device country
        private static String getCountryCode() {
            return Locale.getDefault().getCountry();
        }

        // Get next event identifier
        private static int nextEventId() {
        	SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        	// Returns the stored counter and stores the next value, so ids run 0, 1, 2 and so on
        	// across launches. sendEvent formats them as six-digit keys for the offline queue.
        	int eventId = settings.getInt("ASKBLU_LAST_EVENT_ID", 0);

		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("ASKBLU_LAST_EVENT_ID", eventId + 1);
		    editor.apply();
		    
		    return eventId;
        }

        // Get unique request identifier
        private static int nextRequestId() {
        	SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        	// Uses the same counter scheme as event ids, starting at 0. peekRequestId reads back
        	// the id handed out last.
        	int reqId = settings.getInt("ASKBLU_LAST_REQUEST_ID", 0);

		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt("ASKBLU_LAST_REQUEST_ID", reqId + 1);
		    editor.apply();
		    
		    return reqId;
        }

        // Store and retrieve POP mode
        private static String getPopMode() {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String mode = settings.getString("ASKBLU_POP_MODE", null);
            if (mode == null) {
                return "legacy";
            }
            return mode;
        }
        
        // Store and retrieve lock mode
        private static String getLockMode() {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // With no stored lock mode, hard is returned. isEventAllowed and isRequestAllowed are
            // then false until an initialization reply stores another mode, so only start and
            // install events go out before that.
            String mode = settings.getString("ASKBLU_LOCK_MODE", null);
            if (mode == null) {
                return "hard";
            }
            return mode;
        }

        // Store and retrieve last diff
        private static askbluai_Diff getLastDiff() {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            // Holds the difficulty returned by the previous getDiff, or DEFAULT when there is
            // none. reportAnswerUsed compares it with the new answer.
            return askbluai_Diff.fromInteger(settings.getInt("ASKBLU_LAST_DIFF", askbluai_Diff.DEFAULT.getValue()));
        }
        

        // Get file name
        private static String getOfflineFileName() {
    		return "BLU_offline_datas.txt";
        }
        
        // Store and retrieve offline event list
		private static Map<String, Object> loadOfflineEvents() {
        	String filename = getOfflineFileName(); 
        	
    		HashMap<String, Object> result = null;
    		
    		// Any read failure, including a missing file on first use, is printed and yields an
    		// empty map, so callers get a map either way.
    		try (FileInputStream fis = activity.openFileInput(filename);
    				ObjectInputStream ois = new ObjectInputStream(fis)) {
    			result = (HashMap<String, Object>) ois.readObject();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
    		if (result == null) {
    			return new HashMap<>();
    		}
    		return result;
        }

        // Delete file
        private static void deleteOfflineFile() {
    		String filename = getOfflineFileName(); 

    	    // Runs after a ban. The boolean returned by delete is not checked; a later load of a
    	    // missing file gives an empty map.
    	    File file = new File(activity.getFilesDir(), filename);
    	    file.delete();
    	}

        public static int peekRequestId() {
        	SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        	// The stored counter is the next id to hand out, so one less is the last id used. The
        	// default of 1 makes this 0 before any request. After ids 0, 1 and 2 were used, the
        	// counter is 3 and this returns 2.
        	int lastReqId = settings.getInt("ASKBLU_LAST_REQUEST_ID", 1);
        	
        	return lastReqId - 1;
        }
        
        /**
         * Orders the difficulties as easier, default, harder and reports the direction from old to
         * new. EASIER to DEFAULT gives diffUp, HARDER to EASIER gives diffDown, and DEFAULT to
         * DEFAULT gives diffStay.
         */
        private static String diffTrend(askbluai_Diff oldDiff, askbluai_Diff newDiff) {
    		if (oldDiff == askbluai_Diff.EASIER) {
    			if (newDiff == askbluai_Diff.EASIER) {
    				return "diffStay";
    			} else {
    				return "diffUp";
    			}
    		} else if (oldDiff == askbluai_Diff.HARDER) {
    			if (newDiff == askbluai_Diff.HARDER) {
    				return "diffStay";
    			} else {
    				return "diffDown";
    			}
    		}
    		
    		if (newDiff == askbluai_Diff.HARDER) {
				return "diffUp";
			} else if (newDiff == askbluai_Diff.EASIER) {
				return "diffDown";
			}
    		return "diffStay";
        }

        private static void removeOfflineEventsUpTo(int eventId) {
    		Map<String, Object> result = loadOfflineEvents();
    		if (result == null) {
    			return;
    		}
    		// The server acknowledges by event id. Entries are removed only if that exact key is
    		// still queued, and then every entry numbered at or below it goes. Keys 000003, 000004
    		// and 000007 with eventId 4 leave only 000007, while eventId 5 removes nothing. The
    		// map is written back in both cases.
    		String searchedKey = String.format("%06d", eventId);
    		if (result.keySet().contains(searchedKey)) {
				Iterator<Map.Entry<String, Object>> iter = result.entrySet().iterator();
	
				while (iter.hasNext()) {
				    Map.Entry<String, Object> entry = iter.next();
					int foundKeyEventId = Integer.parseInt(entry.getKey(), 10);
					if (foundKeyEventId <= eventId) {
				       iter.remove();
					}
				}
			}
			saveOfflineEvents(result);
        }

        private static void saveLastDiff(askbluai_Diff diff) {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    // The difficulty is stored as its integer value and read back through
    	    // askbluai_Diff.fromInteger.
    	    editor.putInt("ASKBLU_LAST_DIFF", diff.getValue());
    	    editor.apply();
        }
        
        // Store and retrieve offline event list
    	private static void saveOfflineEvents(Map<String, Object> eventList) {
    		String filename = getOfflineFileName(); 
    		FileOutputStream outputStream;
            
    		try {
    		  // MODE_PRIVATE output replaces the whole file, so each save writes the full map that
    		  // was passed in.
    		  outputStream = activity.openFileOutput(filename, Context.MODE_PRIVATE);
    		  ObjectOutputStream oos = new ObjectOutputStream(outputStream);
    		  oos.writeObject(eventList);
    		  oos.close();
    		  outputStream.close();
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) { 
    			e.printStackTrace();
    		}
        }

        private static boolean queueOfflineEvent(Map<String, Object> map, int eventId) {
            boolean result = true;
    		Map<String, Object> oldList = loadOfflineEvents();
    		if (oldList != null) {
    			// The event is added and saved before the size check, so the map that reaches the
    			// limit is still written. The method returns false once 10 or more events are
    			// queued, for example 9 pending plus this one; sendEvent then bans the app and
    			// deletes the file.
    			oldList.put(String.format("%06d", eventId), map);
    			saveOfflineEvents(oldList);
    			if (oldList.keySet().size() >= 10) {
    				result = false;
    			}
    		}
    		return result;
        }
        
        private static String joinKeys(Map<String, Object> list) {
        	
        	// Keys are zero-padded to six digits, so the string sort matches numeric order,
        	// placing 000009 before 000010. The keys are joined with semicolons, and an empty map
        	// gives an empty string.
        	Set<String> keys = list.keySet();
        	List<String> sortedList = new ArrayList<>(keys);
        	Collections.sort(sortedList);
        	
        	int i;
        	String keyList = "";
        	for (i = 0; i < sortedList.size(); i++) {
        		if (i > 0) {
        			keyList += ";" + sortedList.get(i);
        		} else {
        			keyList = sortedList.get(i);
        		}
        	}
            return keyList;
        }
        
        // Activity timestamp management (timestamp in unix seconds,
        // 0 = launch event never sent)
        private static void saveActivityTimestamp(long timestamp) {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putLong("ASKBLU_LAST_ACTIVITY_TIMESTAMP", timestamp);
    	    editor.apply();
        }

        private static void saveStartTempTimestamp(long timestamp) {
            // onStart compares against this value, and promoteStartTimestamp copies it into the
            // start timestamp.
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putLong("ASKBLU_LAST_START_TEMP_TIMESTAMP", timestamp);
    	    editor.apply();
        }

        private static void saveBanApp(String appKey) {
            // Storing the key ties the ban to one API key; checkBanApp clears it when a different
            // key is used.
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putString("ASKBLU_BAN_APP", appKey);
    	    editor.apply();
        }

        // Request timestamp management (timestamp in unix ms,
        // negative value = no pending req or responseTimestamp value)
        private static void saveRequestTimestamp(long timestamp) {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putLong("ASKBLU_LAST_REQUEST_TIMESTAMP", timestamp);
    	    editor.apply();
        }

        // Banned app check (a ban stored for another app key is cleared)
        private static boolean checkBanApp(String appKey) {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String search = settings.getString("ASKBLU_BAN_APP", null);
           	if (search == null) {
           		return false;
           	}
           	// A ban recorded for another app key does not carry over: it and its lock mode are
           	// removed and pop mode is reset to legacy.
           	if (!search.equals(appKey)) {
           		settings.edit().remove("ASKBLU_BAN_APP").remove("ASKBLU_LOCK_MODE").apply();
           		PrefsStore.savePopMode("legacy");
           		return false;
           	}
    	    return true;
        }

        // Response timestamp management (timestamp in unix ms, stored
        // just when response arrives if there is a pending request)
        private static void saveResponseTimestamp(long timestamp) {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putLong("ASKBLU_LAST_RESPONSE_TIMESTAMP", timestamp);
    	    editor.apply();
        }

        // Store and retrieve POP mode
        private static void savePopMode(String newMode) {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putString("ASKBLU_POP_MODE", newMode);
    	    editor.apply();
        }

        // Store and retrieve lock mode
        private static void saveLockMode(String newMode) {
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.putString("ASKBLU_LOCK_MODE", newMode);
    	    editor.apply();
        }
        
        private static askbluai_Diff parseDiff(String answer) {
    	    // Only the exact lower-case strings easier and harder map to their values. Anything
    	    // else, including default, gives DEFAULT.
    	    if (answer.equals("easier")) {
    	    	return askbluai_Diff.EASIER;
    	    } else if (answer.equals("harder")) {
    	    	return askbluai_Diff.HARDER;
    	    } 
            return askbluai_Diff.DEFAULT;
        }

        private static boolean saveApiKey(String appKey){
            boolean result = false;
            
            SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            
        	// Returns true only when a non-empty key was stored and differs from the new one. The
        	// new key is stored whenever none was stored or the stored one differs. Stored empty
        	// with new k stores k and returns false; stored a with new b stores b and returns
        	// true; stored a with new a does nothing and returns false.
        	String oldAppKey = settings.getString("ASKBLU_API_KEY", "");

        	if (!oldAppKey.equals("") && (oldAppKey.equals("") || !oldAppKey.equals(appKey))) {
        		result = true;
        	}

        	if (oldAppKey.equals("") || (!oldAppKey.equals("") && !oldAppKey.equals(appKey))) {
        		SharedPreferences.Editor editor = settings.edit();
        		editor.putString("ASKBLU_API_KEY", appKey);
        		editor.apply();
        	}
        	
        	return result;
        }

        // Time functions
    	private static long nowSeconds() {
            // Integer division truncates, so 1999 ms gives 1 second.
            return System.currentTimeMillis() / 1000;
        }
        
    	private static long nowMillis() {
    		// Used for the request and response timestamps, which reportAnswerUsed subtracts in
    		// milliseconds.
    		return System.currentTimeMillis();
        }

        // Activity timestamp management (timestamp in unix seconds,
        // 0 = launch event never sent)
        private static long getActivityTimestamp() {
        	SharedPreferences settings = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        	return settings.getLong("ASKBLU_LAST_ACTIVITY_TIMESTAMP", 0);
        }
    }

    /**
     * Sends event and request bodies as JSON on AsyncTask threads and routes the outcomes to the
     * static session. All of its state is static; the instance DiffSession holds is used only to
     * reach these static methods.
     */
    private static class EventRouter {

        /**
         * Receives all four callbacks. startSession sets it after enable, because enable resets it
         * to null.
         */
        private static DiffSession session;
        /**
         * Gates only requests; postEvent sends regardless of it.
         */
        private static boolean enabled;

        public static void enable(String apiKey) {
            enabled = true;
            session = null;
        }

        // network

        private static class EventPayload {

            String url;
            Map<String, Object> payload;

            EventPayload(String url, Map<String, Object> payload) {
                this.url = url;
                this.payload = payload;
            }
        }

        public static void postEvent(String url, Map<String, Object> body) {
        	EventPayload payload = new EventPayload(url, body);
            new EventPostTask().execute(payload);
        }

        public static void postEventDefault(Map<String, Object> body) {
            // The event endpoint can be overridden with the askblu.event.url system property;
            // otherwise the built-in HTTPS endpoint is used.
            String url = System.getProperty("askblu.event.url", "https://event.askblu.ai");

            postEvent(url, body);
        }

        private static class RequestPayload {

            String url;
            Map<String, Object> payload;

            RequestPayload(String url, Map<String, Object> payload) {
                this.url = url;
                this.payload = payload;
            }
        }

        public static void postRequest(String url, Map<String, Object> body) {
            // Before enable, requests are dropped with no callback, so neither answerReady nor
            // requestReady is set for that request.
            if (!enabled) {
                return;
            }
            RequestPayload payload = new RequestPayload(url, body);
            new RequestPostTask().execute(payload);
        }

        public static void postRequestDefault(Map<String, Object> body) {
            // The request endpoint can be overridden with the askblu.request.url system property.
            String url = System.getProperty("askblu.request.url", "https://req.askblu.ai");

            postRequest(url, body);
        }

        private static class EventPostTask extends AsyncTask<EventPayload, Integer, String> {
            @Override
            protected String doInBackground(EventPayload... payloads) {
            	try {
    				// Converts the body map with JSONObject, POSTs it as UTF-8 JSON and reads the
    				// whole reply into one string. Only an HTTP 200 whose body parses as JSON
    				// counts as posted; any other status, an unparsable body or an IOException
    				// ends in onEventFailed. Both callbacks run on this background thread, not on
    				// the UI thread.
    				JSONObject body = new JSONObject(payloads[0].payload);

    				URL url = new URL(payloads[0].url);
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();

                    con.setRequestMethod("POST");
				    con.setDoInput(true);
				    con.setDoOutput(true);

				    con.addRequestProperty("Accept", "application/json");
				    con.setRequestProperty("Content-Type", "application/json");

				    OutputStream os = con.getOutputStream();
				    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				    writer.write(body.toString());
				    writer.flush();
				    writer.close();
				    os.close();

				    //Get server response
				    if (con.getResponseCode() == HttpURLConnection.HTTP_OK) { 
				        InputStream inputStream = con.getInputStream();
				        InputStreamReader isr = new InputStreamReader(inputStream);
				        BufferedReader br = new BufferedReader(isr);
				        String line;
				        String responseString = "";
				        while ((line = br.readLine()) != null) {
				            responseString = responseString + line;
				        }
				        br.close();
				        
						try {
							JSONObject obj = new JSONObject(responseString);
					        onEventPosted(obj);
					        return "Task completed";
				        } catch (JSONException e) {
				        	// Cas gérés au dessous
				        }
				    }
				    // Reached for a status other than 200, or for a 200 reply whose body is not
				    // JSON.
				    onEventFailed();
				} catch (IOException e) {
					e.printStackTrace();
					onEventFailed();
				}
                return "Task completed";
            }

            @Override
            protected void onPostExecute(String result) {
                // The result string is the same on every path, so it carries no outcome; success
                // and failure are reported by the callbacks inside doInBackground.
                onFinished(result);
            }
            
            protected void onFinished(String result) {
            	//empty
            }
        }

        private static void onEventFailed() {
            // Both handlers go through the static session, so they depend on startSession having
            // set it.
            session.eventDidFail();
        }

        private static void onEventPosted(JSONObject response) {
            session.eventDidPost(response);
        }

        private static class RequestPostTask extends AsyncTask<RequestPayload, Integer, String> {
        	@Override
            protected String doInBackground(RequestPayload... payloads) {
        		try {
    				// Follows the same exchange as EventPostTask, but with a connect timeout of
    				// 10000 ms. A host that cannot be reached in time throws an IOException, which
    				// ends in onRequestFailed and sets requestReady. No read timeout is set here.
    				JSONObject body = new JSONObject(payloads[0].payload);

    				URL url = new URL(payloads[0].url);
                    HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
                    con.setConnectTimeout(10000);
                    con.setRequestMethod("POST");
				    con.setDoInput(true);
				    con.setDoOutput(true);

				    con.addRequestProperty("Accept", "application/json");
				    con.setRequestProperty("Content-Type", "application/json");

				    OutputStream os = con.getOutputStream();
				    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				    writer.write(body.toString());
				    writer.flush();
				    writer.close();
				    os.close();

				    //Get server response
				    if( con.getResponseCode() == HttpURLConnection.HTTP_OK ) { 
				        InputStream inputStream = con.getInputStream();
				        InputStreamReader isr = new InputStreamReader(inputStream);
				        BufferedReader br = new BufferedReader(isr);
				        String line;
				        String responseString = "";
				        while ((line = br.readLine()) != null) {
				            responseString = responseString + line;
				        }
				        br.close();
	
				        try {
							JSONObject obj = new JSONObject(responseString);
				            onRequestPosted(obj);
					        return "Task completed";
				        } catch (JSONException e) {
				        	// Prise en compte ci-dessous
				        }
				    }
				    // A status other than 200 or a reply that is not JSON is reported as a
				    // failure, which turns hasAnswer true with the default fallback.
				    onRequestFailed();
			    } catch (IOException e) {
			    	e.printStackTrace();
			    	onRequestFailed();
		        }
				return "Task completed";
            }

            @Override
            protected void onPostExecute(String result) {
                onFinished(result);
            }
            
            protected void onFinished(String result) {
            	//empty
            }
        }

        private static void onRequestFailed() {
            // reqDidFail sets requestReady; reqDidPost matches the reply against the request in
            // flight.
            session.reqDidFail();
        }

        private static void onRequestPosted(JSONObject response) {
            session.reqDidPost(response);
        }
    }

    /**
     * Holds the state of one tracking session: the API key, the device id, the flags that wait for
     * initialization, popUsed and a pending request, and the answer slots that getDiff drains. A
     * stage runs beginStage to send the request. A server reply then sets answerReady, or a
     * failure sets requestReady. consumeDiff finally returns the difficulty and reports
     * answerUsed.
     */
    private static class DiffSession {

        private static DiffSession instance;

        /**
         * Created once by startSession. Its methods are static, so this field only gives access to
         * them.
         */
        private EventRouter router;

        // application-specific values

        private String apiKey;
        /**
         * Set from the stored identifier by the first startSession. It gates sendRequest and the
         * popUsed step in sendEvent, and while it is non-null startSession does nothing.
         */
        private String deviceId;

        // session information

        private boolean waitingInitialization;
        /**
         * Set when an install event is posted. The next event reply, the next event failure or the
         * next non-install event sends popUsed and clears it.
         */
        private boolean waitingPopUsed;
        /**
         * True from beginStage's request until consumeDiff or the next beginStage; reqDidPost
         * ignores replies while it is false.
         */
        private boolean waitingRequest;
        /**
         * Set by reqDidPost for a matching reply, or by beginStage when requests are locked.
         */
        private boolean answerReady;
        /**
         * Set by reqDidFail when the request could not be posted or got no usable reply.
         */
        private boolean requestReady;
        private String stageTag;
        /**
         * Id of the last request actually posted; beginStage and consumeDiff reset it to 0.
         */
        private int requestId;
        /**
         * Fallback answer, set to default by beginStage and used whenever no server answer
         * applies.
         */
        private String normalizedAnswer;
        /**
         * The server's answer text, or default when the matching reply has no answer field.
         */
        private String rawAnswer;

        // singleton
        public static DiffSession getInstance() {
            // Created lazily, so this method never returns null.
            if (instance == null) {
                DiffSession.instance = new DiffSession();
            }
            return instance;
        }

        // App flow functions
        public static void beginStage(String stage) {
            if (DiffSession.getInstance() != null) {
                DiffSession session = DiffSession.getInstance();

                // Clears the answer slots and flags left by the previous cycle, so hasAnswer is
                // false until this cycle's request resolves.
                session.rawAnswer = null;
                session.answerReady = false;
                session.requestReady = false;
                session.waitingRequest = false;
                session.requestId = 0;
                session.normalizedAnswer = null;
                Map<String, Object> base = new HashMap<>();
                base.put("stageTag", stage);
                session.stageTag = stage;

                ArrayList<String> alternatives = new ArrayList<>();
                alternatives.add("default");
                alternatives.add("easier");
                alternatives.add("harder");
                
                session.normalizedAnswer = "default";
                if (session.isRequestAllowed()) {
                	// answerReady is set when the response arrives (reqDidPost), and requestReady
                	// when the request fails (reqDidFail).
                	session.waitingRequest = true;
                    // The flag is set before sending because reqDidPost accepts a reply only while
                    // it is true.
                    session.sendRequest("askBLU_diff_request", base, alternatives);
                } else {
                	// Requests are locked, so the answer is ready at once and getDiff will return
                	// the default fallback.
                	session.answerReady = true;
                }
                PrefsStore.saveActivityTimestamp(PrefsStore.nowSeconds());
            }
        }

        private static void reportAnswerUsed(String diff, String stage, String fromAI) {
            // Sends an answerUsed event describing the answer getDiff just returned, but only when
            // requests are allowed. bluDelta is the time in ms from request to use; responseTime
            // is the time in ms from request to reply, or the stored -1 when no reply was
            // recorded. A request at 1000, a reply at 1250 and use at 1400 give bluDelta 400 and
            // responseTime 250.
            if (diff != null) {
                Map<String, Object> body = new HashMap<>();
                DiffSession session = DiffSession.getInstance();
                
                if (session.isRequestAllowed()) {
                	body.put("answer", diff);
                	
                	// peekRequestId gives the last request id handed out, which is the request
                	// this answer belongs to when it came from the server.
                	body.put("reqId", PrefsStore.peekRequestId());
                	body.put("stageTag", stage);
                	body.put("AIAnswer", fromAI);
                	body.put("country", PrefsStore.getCountryCode());
                	body.put("model", PrefsStore.getDeviceModel());            
                	
                	long now = PrefsStore.nowMillis();
                	long reqTimeStamp = PrefsStore.getRequestTimestamp();

                	long deltaBlu = now - reqTimeStamp;
                	body.put("bluDelta", deltaBlu);

                	// The last difficulty still holds the previous getDiff result here, because
                	// consumeDiff saves the new one only after this call returns.
                	body.put("diffChange", PrefsStore.diffTrend(PrefsStore.getLastDiff(), PrefsStore.parseDiff(diff)));

                	long respTimestamp = PrefsStore.getResponseTimestamp();
                	// Resetting to -1 makes the next report show -1 unless a new reply arrives in
                	// between.
                	PrefsStore.saveResponseTimestamp(-1);

                	long responseDelay = respTimestamp - reqTimeStamp;

                	body.put("responseTime", (respTimestamp < 0 ? respTimestamp : responseDelay));

                	// A gap of 300 ms or less only logs a warning; the event is still sent.
                	if (deltaBlu <= 300) {
                		Log.w("ASKBLUAI_ANDROID_SDK", "askblu.ai Warning: the time may be insufficient between askbluDiff and getbluDiff for request " + stage);
                	}
                	DiffSession.getInstance().sendEvent("answerUsed", body);
                }
            }
        }

        // Message building
        //

        private void sendEvent(String name, Map<String, Object> ctx) {
        	
            // Builds one event, queues it in the offline file and posts it with every earlier
            // queued event attached. Events leave the queue only when a server reply names an
            // event id, so the file also holds events that were sent but not yet acknowledged.
            if (name == null) {
                return;
            }

            // Start events pass the hard and init_error locks, so the initialization event can
            // fetch a lock mode from the server; a ban blocks them too. A dropped event still runs
            // eventDidFail, which may send popUsed or promote the start timestamp.
            boolean isStart = isStartEvent(name);
            if (PrefsStore.getLockMode().equals("ban") || (!isEventAllowed() && !isStart)) {
                // drop this event if:
                //  * lock mode is 'ban'
                //  * lock mode is 'hard' or 'init_error' and its not init event
                this.eventDidFail();
                return;
            }
            
            // popUsed is only reported when the device identifier is known
            if (isDeviceIdAvailable()) {
                // popUsed goes out before the current event. Clearing waitingPopUsed first stops
                // the nested sendEvent call made by sendPopUsed from entering this branch again.
                if (this.waitingPopUsed && !isInstallEvent(name)) {
                    PrefsStore.savePopMode("legacy");
                    this.waitingPopUsed = false;
                    sendPopUsed();
                }
            }
            
            HashMap<String, Object> base = new HashMap<>();
            base.put("name", name);
            base.put("appKey", this.apiKey);
            base.put("deviceId", PrefsStore.getDeviceId());
            base.put("apiVersion", SdkInfo.API_VERSION);
            base.put("sdkVersion", "0.10.1");
            base.put("os", "android");
            base.put("appVersion", PrefsStore.getAppVersion());
            
            long currentTimestamp = PrefsStore.nowSeconds();

            base.put("currentStamp", currentTimestamp);
            base.put("lastActivityStamp", PrefsStore.getActivityTimestamp());
            base.put("lastStartStamp", PrefsStore.getStartTimestamp());
            base.put("pop", PrefsStore.getPopMode());

            // Each event built takes a new id, even one later dropped by the queue limit or kept
            // offline.
            int eventId = PrefsStore.nextEventId();
            base.put("eventId", eventId);
            
            // The queue is read before this event is added, so the offline context carries only
            // earlier events.
            Map<String, Object> offlineEvents = PrefsStore.loadOfflineEvents();
            
            Map<String, Object> map = new HashMap<>(base);

            if (ctx != null && ctx.size() > 0) {
            	// The queued entry gets its own copy of ctx before the offline data is added to
            	// ctx below, so queued entries never contain earlier queues.
            	Map<String, Object> ctxCopy = new HashMap<>(ctx);
            	map.put("context", ctxCopy);
            }
            
            // The queued copy leaves out appKey, deviceId and os; the posted body still carries
            // them at the top level.
            map.remove("appKey");
            map.remove("deviceId");
            map.remove("os");
            
            boolean isEventAllowed = PrefsStore.queueOfflineEvent(map, eventId);
            
            if (!isEventAllowed) {
                // too many events queued offline: ban the app and drop the queue
            	PrefsStore.saveBanApp(this.apiKey);	//discard events
            	PrefsStore.saveLockMode("ban");
                PrefsStore.savePopMode("legacy");
                PrefsStore.deleteOfflineFile();
            	
            	this.eventDidFail();
            	return;
            }

            if (offlineEvents != null && offlineEvents.keySet().size() > 0) {
            	
            	// The caller's context map is changed in place when offline events exist; a null
            	// ctx is replaced by a new map.
            	if (ctx == null) {
            		ctx = new HashMap<>();
            	}

        		ctx.put("keyList", PrefsStore.joinKeys(offlineEvents));
            	ctx.put("offline", offlineEvents);
            }

            if (ctx != null && ctx.size() > 0) {
                base.put("context", ctx);
            }

            PrefsStore.saveActivityTimestamp(currentTimestamp);

            if (isStart) {
            	// Written for every start event built, even offline, so onStart's 2 second check
            	// counts from the latest one.
            	PrefsStore.saveStartTempTimestamp(currentTimestamp);
            }

            // if network is not connected:
            // * store and queue current event for later processing
            if (!PrefsStore.isNetworkConnected()) {
                // When offline, the event stays in the queue and goes out inside the offline
                // context of the next posted event; no waiting flag is set.
                return;
            }

            if (isStart) {
            	// These flags are set only for events that are actually posted, so the next
            	// eventDidPost or eventDidFail handles initialization and popUsed.
            	this.waitingInitialization = true;
            	if (isInstallEvent(name)) {
            		this.waitingPopUsed = true;
            	}
            }
            this.router.postEventDefault(base);

        }

        private void sendRequest(String stage, Map<String, Object> ctx, ArrayList<String> diffList) {
            // Builds a diff request carrying a fresh request id and the list of allowed answers.
            // The method returns with no callback when stage is null, requests are locked or the
            // device id is unknown. When offline, it fails at once through reqDidFail.
            if (stage == null) {
                return;
            }

            if (!this.isRequestAllowed()) {
                // no feedback allowed
                return;
            }

            if (!this.isDeviceIdAvailable()) {
                // do not process event if device identifer is missing
                return;
            }

            HashMap<String, Object> base = new HashMap<>();
            base.put("name", stage);
            base.put("appKey", this.apiKey);
            base.put("deviceId", PrefsStore.getDeviceId());
            base.put("apiVersion", SdkInfo.API_VERSION);
            base.put("sdkVersion", "0.10.1");
            base.put("os", "android");
            base.put("appVersion", PrefsStore.getAppVersion());

            long currentTimestamp = PrefsStore.nowSeconds();
            base.put("currentStamp", currentTimestamp);
            base.put("lastActivityStamp", PrefsStore.getActivityTimestamp());
            base.put("lastStartStamp", PrefsStore.getStartTimestamp());
            base.put("pop", PrefsStore.getPopMode());

            // The id is taken before the network check, so an offline attempt still uses up an id,
            // and peekRequestId then reports it.
            int reqId = PrefsStore.nextRequestId();
            base.put("reqId", reqId);

            if (ctx != null && ctx .size() > 0) {
                base.put("context", ctx);
            }
            
            base.put("alternatives", diffList);
            
            // if network is not connected, the request fails at once
            if (!PrefsStore.isNetworkConnected()) {
                this.reqDidFail();
                return;
            }
            
            // requestId is updated only for a request that is actually posted; reqDidPost matches
            // replies against it.
            this.requestId = reqId;

            PrefsStore.saveActivityTimestamp(currentTimestamp);
            // Stored in milliseconds, unlike the activity timestamp, because reportAnswerUsed
            // subtracts it from millisecond times.
            PrefsStore.saveRequestTimestamp(PrefsStore.nowMillis());

            this.router.postRequestDefault(base);
        }

        // Tracking functions
        //

        private void sendInstall(boolean passive) {
            // Passive mode stores pop mode passive and reports newUser Y; otherwise pop mode is
            // legacy and newUser is N. Posting the install event sets waitingPopUsed, so popUsed
            // follows once the install reply or failure arrives.
            Map<String, Object> context = new HashMap<>();
            String newUser;
            if (passive) {
                PrefsStore.savePopMode("passive");
                newUser = "Y";
            } else {
                PrefsStore.savePopMode("legacy");
                newUser = "N";
            }

            context.put("newUser", newUser);
            context.put("country", PrefsStore.getCountryCode());

            DiffSession.getInstance().sendEvent("install", context);
        }

        private void recordScore(String stage, float score) {
            // The score goes out under the same stageStarted event name as startStage, with the
            // score added to the context.
            Map<String, Object> context = new HashMap<>();
            context.put("stageTag", stage);
            context.put("score", score);
            this.sendEvent("stageStarted", context);
        }

        private void endStage(String stage, int result, int how, int helped) {
            // The integers are the getValue results of the three enums passed to the facade.
            Map<String, Object> context = new HashMap<>();

            context.put("stageTag", stage);
            context.put("result", result);
            context.put("how", how);
            context.put("helped", helped);

            DiffSession.getInstance().sendEvent("stageEnded", context);
        }

        private void startSession(String apiKey, boolean passive) {

            if (DiffSession.getInstance() == null) {
                DiffSession.instance = new DiffSession();
            }

            // The body runs only while deviceId is null. Afterwards deviceId holds the stored
            // identifier, so repeated init calls return at once.
            if (DiffSession.getInstance() != null && this.deviceId == null) {
                // when launching the session, check whether the device
                // is already identified
                // if not, install event needs to be sent

                // Always initialize device identifer before.
                Map<String, String> meta = PrefsStore.initInstallInfo();

                // enable resets the router's static session to null, so the session must be
                // assigned after it, as here; every callback goes through that session.
                if (this.router == null) {
                    this.router = new EventRouter();
                    this.router.enable(apiKey);
                    DiffSession.getInstance().router.session = DiffSession.getInstance();
                }

                this.apiKey = apiKey;
                this.normalizedAnswer = null;
                this.answerReady = false;
                this.requestReady = false;
                this.waitingRequest = false;
                this.rawAnswer = null;

                this.stageTag = null;

                this.requestId = 0;
                this.waitingInitialization = false;
                this.waitingPopUsed = false;
                this.waitingRequest = false;
                // A changed API key resets pop mode to legacy.
                if (PrefsStore.saveApiKey(apiKey)) {
                    PrefsStore.savePopMode("legacy");
                }

                // Read after initInstallInfo, which creates the identifier on first launch, so the
                // value is non-null here.
                this.deviceId = PrefsStore.getDeviceId();

                // A stored ban for this key sets lock mode ban and sends nothing; a ban for
                // another key is cleared inside checkBanApp. A first launch sends install and any
                // other launch sends start, and both are start events that pass the default hard
                // lock.
                if (PrefsStore.checkBanApp(apiKey)) {
                	PrefsStore.saveLockMode("ban");
                } else if (meta.containsKey("NEW_INSTALL")) {
                    DiffSession.getInstance().sendInstall(passive);
                } else {
                    DiffSession.getInstance().sendStart();
                }
            }
        }

        // Diff management, flow functions
        //

        public boolean isAnswerReady() {
            if (DiffSession.getInstance() != null) {
                // True when a matching server reply arrived, when beginStage found requests
                // locked, or when the request failed.
                return (this.answerReady || this.requestReady);
            }
            else {
                return false;
            }
        }

        public askbluai_Diff consumeDiff() {
            // purge diff from memory (reset last diff)
            if (DiffSession.getInstance() != null) {

                // Clearing waitingRequest first makes reqDidPost ignore a reply to this request
                // that arrives after getDiff.
                this.waitingRequest = false;
            	this.requestId = 0;

            	String extracted;
            	String fromAI;
                // normalizedAnswer is used when requests are locked, when answerReady is false, or
                // when the request failed (requestReady). Otherwise rawAnswer is used. Before the
                // response arrives, answerReady is false, so the "default" fallback is reported.
                if (!isRequestAllowed() || !this.answerReady || this.requestReady) {
                    extracted = this.normalizedAnswer;
                    fromAI = "false";
                } else {
                	extracted = this.rawAnswer;
                	fromAI = "true";
                }
                
            	// All answer slots are cleared. A second getDiff without a new beginStage
            	// therefore finds normalizedAnswer null, reports nothing and returns DEFAULT.
            	this.answerReady = false;
            	this.rawAnswer = null;
            	this.normalizedAnswer = null;
            	this.requestReady = false;
                
                if (extracted != null) {
                	reportAnswerUsed(extracted, this.stageTag, fromAI);
                }

                // Any answer other than easier or harder, including unknown text from the server,
                // returns DEFAULT, while the report above still carries the text as given. A reply
                // answer of harder with answerReady set returns HARDER and is reported with
                // AIAnswer true.
                if ((extracted != null) && (extracted.equals("easier"))) {
                	PrefsStore.saveLastDiff(askbluai_Diff.EASIER);
                    return askbluai_Diff.EASIER;
                } else if ((extracted != null) && (extracted.equals("harder"))) {
                	PrefsStore.saveLastDiff(askbluai_Diff.HARDER);
                    return askbluai_Diff.HARDER;
                } else {
                	PrefsStore.saveLastDiff(askbluai_Diff.DEFAULT);
                    return askbluai_Diff.DEFAULT;
                }
            } else {
            	PrefsStore.saveLastDiff(askbluai_Diff.DEFAULT);
                return askbluai_Diff.DEFAULT;
            }
        }

        private void eventDidFail() {
            // Runs on a failed post, on the background thread, and also when sendEvent drops an
            // event. waitingPopUsed is cleared before sendPopUsed, for the same reason as in
            // sendEvent.
            if (this.waitingPopUsed) {
                // fall back to legacy PoP mode and still report popUsed
                PrefsStore.savePopMode("legacy");
                this.waitingPopUsed = false;
                sendPopUsed();
            }
            if (this.waitingInitialization) {
                // initialization event failed: promote the start timestamp anyway
                PrefsStore.promoteStartTimestamp();
                this.waitingInitialization = false;
            }
        }

        private void eventDidPost(JSONObject response) {
            try {
                // Only the first reply after a posted start event is treated as the initialization
                // reply. A lock value is stored as the lock mode, and a ban also records this key.
                // A reply without lock stores init_error, which blocks all later events except
                // start events and blocks all requests.
                if (this.waitingInitialization) {

                    if (response.has("lock")) {
                        String lock = response.getString("lock");
                        if (lock.equals("ban")) {
                        	PrefsStore.saveBanApp(this.apiKey);
                        }
                    	PrefsStore.saveLockMode(lock);
                    	
                    	Log.d("ASKBLUAI_ANDROID_SDK", "askblu.ai initialization succeeded.");
                    } else {
                    	Log.d("ASKBLUAI_ANDROID_SDK", "askblu.ai initialization failed, please, check your API key.");
                    	PrefsStore.saveLockMode("init_error");
                    }

                    if (response.has("pop")) {
                    	PrefsStore.savePopMode(response.getString("pop"));
                    }

                    // A reply without sameSession starts a new session: the temporary start
                    // timestamp becomes the start timestamp.
                    if (!response.has("sameSession")) {
                    	PrefsStore.promoteStartTimestamp();
                    }

                    this.waitingInitialization = false;
                }

                // Acknowledges this event and every earlier queued one, as described in
                // removeOfflineEventsUpTo.
                if (response.has("eventId")) {
                	PrefsStore.removeOfflineEventsUpTo(response.getInt("eventId"));
                }

                if (this.waitingPopUsed) {	//after the first event, launch pop used.
                    this.waitingPopUsed = false;
                    sendPopUsed();
                }
            } catch (JSONException e) {
                      
            }
        }

        private void reqDidFail() {
            // Marks the request as resolved without a server answer, so hasAnswer turns true and
            // getDiff returns the default fallback.
            this.requestReady = true;
        }

        private void reqDidPost(JSONObject response) {
        	try {
        		// A reply counts only while a request is awaited and its reqId equals the id last
        		// posted; stale replies change nothing. A reply without an answer leaves rawAnswer
        		// at default.
        		if (this.waitingRequest && response.has("reqId")) {
        			int respReqId = response.getInt("reqId");
        			if (respReqId == this.requestId) {
        				this.answerReady = true;
        				rawAnswer = "default";
        				if ( response.has("answer") ) {
        					rawAnswer = response.getString("answer");
        				}
        				// The response time is stored in milliseconds and read by
        				// reportAnswerUsed.
        				PrefsStore.saveResponseTimestamp(PrefsStore.nowMillis());
        			}
        		}
			} catch (JSONException e) {
				
			}
        }

        private static boolean isStartEvent(String event) {
            // These events pass the hard and init_error locks in sendEvent, write the temporary
            // start timestamp, and set waitingInitialization when posted.
            return (event.equals("start") || event.equals("install") || event.equals("reinstall"));
        }

        private static boolean isInstallEvent(String event) {
            // Posting one of these sets waitingPopUsed, and sendEvent does not send popUsed ahead
            // of them.
            return (event.equals("install") || event.equals("reinstall"));
        }

        private void sendStageStarted(String stageTag) {
            Map<String, Object> context = new HashMap<>();
            context.put("stageTag", stageTag);
            this.sendEvent("stageStarted", context);
        }

        private void sendStageRespawned(String stageTag) {
            Map<String, Object> context = new HashMap<>();
            context.put("stageTag", stageTag);
            this.sendEvent("stageRespawned", context);
        }

        private void sendStart() {
            // With a null context, the body has only the base fields plus any offline queue.
            this.sendEvent("start", null);
        }

        private void sendPopUsed() {
            // Called only after waitingPopUsed has been cleared, so the nested sendEvent does not
            // send popUsed again.
            this.sendEvent("popUsed", null);
        }

        private boolean isEventAllowed() {
            String lockMode = PrefsStore.getLockMode();
            // Blocks events for hard (the default), ban and init_error; any other mode, including
            // soft, allows them.
            return !(lockMode.equals("hard") || lockMode.equals("ban") || lockMode.equals("init_error"));
        }

        private boolean isRequestAllowed() {
            String lockMode = PrefsStore.getLockMode();
            // Also blocks soft, so soft mode allows events but no diff requests.
            return !(lockMode.equals("soft") || lockMode.equals("hard") || lockMode.equals("ban") || lockMode.equals("init_error"));
        }

        private boolean isDeviceIdAvailable() {
            return (this.deviceId != null);
        }
    }
}
