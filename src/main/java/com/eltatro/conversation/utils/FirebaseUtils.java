/*
 * Keeps the signed-in user's Firebase state and pushes local conversation history to the realtime
 * database. checkUser attaches one value listener to the user's data node and swaps it out when
 * the uid changes or the user signs out. firebaseAuthWithGoogle calls checkUser after every
 * sign-in attempt. The save and remove methods write under conversations/<uid>, and their
 * completion callbacks set or clear the local sync flag through SpeechDatabaseHelper, so the local
 * store records what reached the server. Results of asynchronous work go only to the listener set
 * by setListener; a result that arrives while no listener is set is not delivered.
 */
package com.eltatro.conversation.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.ApplyCodeRequest;
import com.eltatro.conversation.models.ApplyCodeResponse;
import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.DataToFirebaseSync;
import com.eltatro.conversation.models.FirebaseConversation;
import com.eltatro.conversation.models.HistoryItem;
import com.eltatro.conversation.models.PurchasePayload;
import com.eltatro.conversation.models.UserAppData;
import com.eltatro.conversation.services.ApplyCodeService;
import com.eltatro.conversation.services.CheckAllowAppService;
import com.trello.rxlifecycle2.LifecycleTransformer;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton around Firebase auth, the realtime database and messaging. It follows one signed-in
 * user's "userdata/<uid>/data" node and reports every result to a single Callbacks listener. The
 * app's server base URL is the system property app.api.base.url, by default the production one.
 */
public class FirebaseUtils {

    /**
     * Created on the first instance() call and reused after that.
     */
    private static FirebaseUtils m_Instance;

    /**
     * These three fields describe the one data node being followed: the uid, the reference to
     * userdata/<uid>/data and the listener on it. checkUser and cleanCurrentUserRef set or clear
     * them together, and the listener is detached only when both the reference and the listener
     * are non-null.
     */
    private String m_UpdateCurrentUserId;
    private DatabaseReference m_UpdateCurrentUserRef;
    private ValueEventListener m_UpdateCurrentUserDataListener;
    /**
     * Built once in the constructor and shared by the voucher and allow-app requests. Responses
     * are adapted to RxJava 2 types and their bodies are parsed with Gson.
     */
    private final Retrofit m_RetrofitFirebaseServerApi;

    /**
     * Receiver for the asynchronous results of this class; a method is called only if a listener
     * is set when the result arrives. userDataUpdated gets null after sign-out or a failed login,
     * and userDataCancelled is also used when loadConversation's read is cancelled.
     */
    public interface Callbacks
    {
        void userDataUpdated(UserAppData userAppData);
        void userDataCancelled(DatabaseError error);
        void firebaseLoginSuccessful();
        void firebaseLoginFailed(Exception e);
        void applyCodeSuccessful(String code, String voucherCode, ApplyCodeResponse response);
        void applyCodeError(String code, String voucherCode, Throwable error);
        void saveConversationFromFirebase(Map<String, FirebaseConversation> conversations);
    }

    /**
     * Single receiver: setListener replaces any earlier one, so only the latest listener gets
     * results.
     */
    private Callbacks m_Listener;

    public FirebaseUtils()
    {
        // Disk persistence must be switched on before the database is otherwise used, so it is
        // done here, when the object is built.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        m_RetrofitFirebaseServerApi = new Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(System.getProperty("app.api.base.url", "https://service.example/api/internal/v1/"))
                .build();

        //subscribe conversation topics
        FirebaseMessaging.getInstance().subscribeToTopic("all");
        FirebaseMessaging.getInstance().subscribeToTopic("platform_android");
    }

    /**
     * Returns the shared instance and constructs it on the first call, so through this path the
     * constructor's persistence and topic setup runs once.
     */
    public static FirebaseUtils instance()
    {
        if (m_Instance == null)
        {
            m_Instance = new FirebaseUtils();
        }

        return m_Instance;
    }

    /**
     * Writes one history item to conversations/<uid>/<conversationId>/items/<firebaseId> and
     * mirrors the outcome in the item's local FLAG_FIREBASE_SYNC flag. An item that is not yet
     * stored locally (id <= 0), that lacks either id, or that is saved while signed out is skipped
     * with no callback.
     */
    public void saveConversationItem(final HistoryItem item, final SpeechDatabaseHelper helper)
    {
        if (item == null || item.conversationId == null || item.id <= 0 || item.firebaseId == null) return;
        FirebaseUser user = getCurrentUser();
        if (user == null) return;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("conversations");
        // The completion callback runs on both success and failure; on failure the flag is
        // cleared, so the stored flags claim sync only after a confirmed write.
        ref.child(user.getUid()).child(item.conversationId).child("items").child(item.firebaseId).setValue(item.getFirebaseItem(), (databaseError, databaseReference) -> {
            if (databaseError == null)
            {
                item.flags.add(HistoryItem.FLAG_FIREBASE_SYNC);
            }
            else
            {
                item.flags.remove(HistoryItem.FLAG_FIREBASE_SYNC);
            }
            helper.updateConversationItemFlags(item);
        });

    }

    /**
     * Same pattern as saveConversationItem one level up. setValue replaces the whole node
     * conversations/<uid>/<firebaseId> with the conversation's Firebase form, unlike the per-field
     * writes of saveSyncConversationsData.
     */
    public void saveConversation(final Conversation conversation, final SpeechDatabaseHelper helper)
    {
        if (conversation == null || conversation.id <= 0 || conversation.firebaseId == null) return;
        FirebaseUser user = getCurrentUser();
        if (user == null) return;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("conversations");
        ref.child(user.getUid()).child(conversation.firebaseId).setValue(conversation.getFirebaseItem(), (databaseError, databaseReference) -> {
            if (databaseError == null)
            {
                conversation.flags.add(Conversation.FLAG_FIREBASE_SYNC);
            }
            else
            {
                conversation.flags.remove(Conversation.FLAG_FIREBASE_SYNC);
            }
            helper.updateConversationFlags(conversation);
        });

    }

    /**
     * Deletes the conversation node, with its items, and passes no completion callback, so local
     * flags are not updated here.
     */
    public void removeConversation(final Conversation conversation)
    {
        if (conversation == null || conversation.firebaseId == null) return;
        FirebaseUser user = getCurrentUser();
        if (user == null) return;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("conversations");
        ref.child(user.getUid()).child(conversation.firebaseId).removeValue();

    }

    /**
     * Builds purchase payload JSON tagged with the current uid, or returns null when signed out.
     * verifyPayload accepts a payload only if that uid matches the user signed in at the time of
     * the check.
     */
    public String generatePayload()
    {
        FirebaseUser user = getCurrentUser();
        if (user == null) return null;
        PurchasePayload payload = new PurchasePayload(user.getUid());
        return Utils.getObjectToJsonString(payload);
    }

    /**
     * Returns false when signed out or when the payload was made for another user. The payload
     * itself must be non-null.
     */
    public boolean verifyPayload(PurchasePayload payload)
    {
        FirebaseUser user = getCurrentUser();
        if (user == null) return false;
        return user.getUid().equals(payload.firebaseUid);
    }

    /**
     * Batch sync writes under conversations/<uid>, the tree saveConversation writes and
     * loadConversation reads. When the batch holds conversations, the items are
     * written only from their success callback. Items are sent directly only when there are no
     * conversations. An empty batch does nothing, and both lists must be non-null.
     */
    public void saveSyncData(final DataToFirebaseSync data, final SpeechDatabaseHelper helper)
    {
        if (data == null) return;

        FirebaseUser user = getCurrentUser();
        if (user == null) return;

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("conversations");
        DatabaseReference userRef = ref.child(user.getUid());

        // Example: a batch of 2 conversations and 5 items first sends one update with 16
        // conversation field paths, then one update with the 5 item paths.
        if (data.conversations.size() > 0)
        {
            saveSyncConversationsData(data, helper, userRef);
        }
        else if (data.conversationItems.size() > 0)
        {
            saveSyncConversationItemsData(data, helper, userRef);
        }


    }

    /**
     * Sends all items in one updateChildren call at paths relative to conversations/<uid>, so they
     * are applied together or not at all. It then sets or clears every item's sync flag to match
     * the result and stores all the flags with one helper call.
     */
    private void saveSyncConversationItemsData(final DataToFirebaseSync data, final SpeechDatabaseHelper helper, DatabaseReference userRef)
    {
        Map<String, Object> childUpdates = new HashMap<>();
        for (HistoryItem item: data.conversationItems)
        {
            // Example: conversationId "c1" and firebaseId "i9" give /c1/items/i9, the same node
            // that saveConversationItem writes.
            childUpdates.put("/" + item.conversationId + "/items/" + item.firebaseId, item.getFirebaseItem());
        }

        userRef.updateChildren(childUpdates, (databaseError, databaseReference) -> {
            if (databaseError == null)
            {
                for (HistoryItem item: data.conversationItems)
                {
                    item.flags.add(HistoryItem.FLAG_FIREBASE_SYNC);
                }
                // The helper takes an array, so the list is copied into an array of exact size.
                HistoryItem[] items = new HistoryItem[data.conversationItems.size()];
                items = data.conversationItems.toArray(items);
                helper.updateConversationItemFlags(items);
                Log.d("Conversation", "Save sync conversation items data to firebase successful");
            }
            else
            {
                for (HistoryItem item: data.conversationItems)
                {
                    item.flags.remove(HistoryItem.FLAG_FIREBASE_SYNC);
                }
                HistoryItem[] items = new HistoryItem[data.conversationItems.size()];
                items = data.conversationItems.toArray(items);
                helper.updateConversationItemFlags(items);
                Log.d("Conversation", "Save sync conversation items data to firebase error: " + databaseError.getDetails());
            }
        });
    }

    /**
     * Each field of a conversation is written at its own "/<firebaseId>/<field>" path, so items
     * written earlier under the conversation stay. If this write fails, the items are not sent at
     * all and their flags stay as they were.
     */
    private void saveSyncConversationsData(DataToFirebaseSync data, final SpeechDatabaseHelper helper, DatabaseReference userRef)
    {
        // Eight paths per conversation: for 3 conversations the map holds 24 paths, and all of
        // them go out in one update.
        Map<String, Object> childUpdates = new HashMap<>();
        for (Conversation conversation: data.conversations)
        {
            FirebaseConversation item = conversation.getFirebaseItem();
            String path = "/" + conversation.firebaseId + "/";
            childUpdates.put(path + "id", item.id);
            childUpdates.put(path + "langCodeItems", item.langCodeItems);
            childUpdates.put(path + "firstText", item.firstText);
            childUpdates.put(path + "firstTranslatedText", item.firstTranslatedText);
            childUpdates.put(path + "firstLangCodeFrom", item.firstLangCodeFrom);
            childUpdates.put(path + "firstLangCodeTo", item.firstLangCodeTo);
            childUpdates.put(path + "startTimeInMillis", item.startTimeInMillis);
            childUpdates.put(path + "endTimeInMillis", item.endTimeInMillis);
        }

        userRef.updateChildren(childUpdates, (databaseError, databaseReference) -> {
            if (databaseError == null)
            {
                Log.d("Conversation", "Save sync conversations data to firebase successful");
                for (Conversation conversation: data.conversations)
                {
                    conversation.flags.add(Conversation.FLAG_FIREBASE_SYNC);
                }
                Conversation[] items = new Conversation[data.conversations.size()];
                items = data.conversations.toArray(items);
                helper.updateConversationFlags(items);

                // items are synced only after their conversations were stored
                if (data.conversationItems.size() > 0)
                {
                    saveSyncConversationItemsData(data, helper, userRef);
                }
            }
            else
            {
                for (Conversation conversation: data.conversations)
                {
                    conversation.flags.remove(Conversation.FLAG_FIREBASE_SYNC);
                }
                Conversation[] items = new Conversation[data.conversations.size()];
                items = data.conversations.toArray(items);
                helper.updateConversationFlags(items);
                Log.d("Conversation", "Save sync conversations data to firebase error: " + databaseError.getDetails());
            }
        });
    }

    /**
     * Replaces the single receiver. Passing null stops delivery, since every callback site checks
     * for null.
     */
    public void setListener(Callbacks _listener)
    {
        m_Listener = _listener;
    }

    /**
     * Reads the signed-in user from FirebaseAuth on each call. The result is null when no one is
     * signed in, which most callers here treat as a reason to return early.
     */
    public FirebaseUser getCurrentUser()
    {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Stops following the current user's data node until checkUser is called again, as on the
     * next start, which then delivers the data afresh.
     */
    public void cleanCurrentUserRef()
    {
        // Detaching needs both the reference and the listener. keepSynced(false) releases the node
        // from being kept fresh in the offline cache.
        if (m_UpdateCurrentUserRef != null && m_UpdateCurrentUserDataListener != null)
        {
            m_UpdateCurrentUserRef.removeEventListener(m_UpdateCurrentUserDataListener);
            m_UpdateCurrentUserRef.keepSynced(false);
        }
        m_UpdateCurrentUserId = null;
        m_UpdateCurrentUserRef = null;
        m_UpdateCurrentUserDataListener = null;
    }

    /**
     * Writes the current time in milliseconds under the followed user's data node, and does
     * nothing until checkUser has set a uid. The change comes back through the value listener as a
     * userDataUpdated call.
     */
    public void setCurrentLastExpiredSubscriptionPopupShowedAt()
    {
        if (m_UpdateCurrentUserId == null) return;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("userdata");
        ref.child(m_UpdateCurrentUserId).child("data").child("lastExpiredSubscriptionPopupShowedAt").setValue(new Date().getTime());
    }

    /**
     * Moves the data-node subscription to the given user, or tears it down when the user is null.
     * A repeat call for the uid already followed returns at once, so the listener is not attached
     * twice and no extra update fires. Crash reports are tagged with the user's id, email and
     * name, and these are cleared on sign-out.
     */
    public void checkUser(FirebaseUser firebaseUser)
    {
        boolean needClean = false;
        if (firebaseUser != null)
        {
            if (m_UpdateCurrentUserId != null && m_UpdateCurrentUserId.equals(firebaseUser.getUid()))
            {
                return;
            }
            // The previous user's listener is detached before the fields are overwritten;
            // otherwise it would keep delivering that user's data.
            if (m_UpdateCurrentUserRef != null)
            {
                if (m_UpdateCurrentUserDataListener != null)
                {
                    m_UpdateCurrentUserRef.removeEventListener(m_UpdateCurrentUserDataListener);
                    m_UpdateCurrentUserRef.keepSynced(false);
                }
            }
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            m_UpdateCurrentUserId = firebaseUser.getUid();
            // The reference is built as userdata/<uid>/data, the same node that
            // setCurrentLastExpiredSubscriptionPopupShowedAt writes.
            m_UpdateCurrentUserRef = database.getReference("userdata");
            m_UpdateCurrentUserRef = m_UpdateCurrentUserRef.child(m_UpdateCurrentUserId);
            m_UpdateCurrentUserRef = m_UpdateCurrentUserRef.child("data");
            m_UpdateCurrentUserDataListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // getValue returns null when the node does not exist, and that null is passed
                    // unchanged to the UserAppData constructor.
                    UserAppData userAppData = new UserAppData(dataSnapshot.getValue(UserAppData.class));
                    if (m_Listener != null)
                    {
                        m_Listener.userDataUpdated(userAppData);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (m_Listener != null)
                    {
                        m_Listener.userDataCancelled(databaseError);
                    }
                }
            };
            // The listener fires once with the current data and again on every change.
            // keepSynced(true) keeps the node cached and fresh even when no query is active.
            m_UpdateCurrentUserRef.addValueEventListener(m_UpdateCurrentUserDataListener);
            m_UpdateCurrentUserRef.keepSynced(true);
            Crashlytics.setUserIdentifier(m_UpdateCurrentUserId);
            Crashlytics.setUserEmail(firebaseUser.getEmail());
            Crashlytics.setUserName(firebaseUser.getDisplayName());
        }
        else
        {
            needClean = true;
        }
        // Sign-out path: the fields are cleared and the listener receives null user data.
        if (needClean)
        {
            if (m_UpdateCurrentUserRef != null)
            {
                if (m_UpdateCurrentUserDataListener != null)
                {
                    m_UpdateCurrentUserRef.removeEventListener(m_UpdateCurrentUserDataListener);
                    m_UpdateCurrentUserRef.keepSynced(false);
                }
            }
            m_UpdateCurrentUserId = null;
            m_UpdateCurrentUserRef = null;
            m_UpdateCurrentUserDataListener = null;
            if (m_Listener != null)
            {
                m_Listener.userDataUpdated(null);
            }
            Crashlytics.setUserIdentifier(null);
            Crashlytics.setUserEmail(null);
            Crashlytics.setUserName(null);
        }
    }

    /**
     * Exchanges the Google account's ID token for a Firebase credential and signs in. The
     * completion listener is tied to the activity, so it is dropped if the activity stops first.
     * On both outcomes checkUser runs before the listener hears the result, so user data is
     * already subscribed or cleared by then.
     */
    public void firebaseAuthWithGoogle(GoogleSignInAccount acct, final Activity activity) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(activity, task -> {
                    if (task.isSuccessful())
                    {
                        FirebaseAnalyticsUtils.instance(activity).login(null);

                        checkUser(getCurrentUser());

                        if (m_Listener != null)
                        {
                            m_Listener.firebaseLoginSuccessful();
                        }

                    }
                    else
                    {

                        // The analytics login event gets null on success. On failure it gets the
                        // exception's message when there is one, otherwise a fixed text.
                        if (task.getException() != null && !TextUtils.isEmpty(task.getException().getMessage()))
                        {
                            FirebaseAnalyticsUtils.instance(activity).login(task.getException().getMessage());
                        }
                        else
                        {
                            FirebaseAnalyticsUtils.instance(activity).login("login to firebase with google credential failed");
                        }

                        checkUser(null);

                        if (m_Listener != null)
                        {
                            m_Listener.firebaseLoginFailed(task.getException());
                        }

                    }
                });

    }

    /**
     * Returns true whenever FirebaseAuth has a current user; it does not show whether checkUser
     * has subscribed to that user.
     */
    public boolean isUserAuth()
    {
        FirebaseUser user = getCurrentUser();
        return user != null;
    }

    /**
     * Sends a voucher code to the server with a freshly fetched ID token. SharedData's
     * m_ActivatingVoucher stays true while the request runs and is reset on each success or error
     * path. When signed out, the error is reported synchronously without touching that flag.
     */
    public void applyVoucherCode(final String code, String voucherCode, LifecycleTransformer<ApplyCodeResponse> lifecycleTransformer)
    {
        FirebaseUser user = getCurrentUser();
        if (user == null)
        {
            if (m_Listener != null)
            {
                m_Listener.applyCodeError(code, voucherCode, new Exception("unauthorized"));
            }

            return;
        }
        // The request body carries the "apply" action and the code. The voucher code is passed to
        // applyCode separately, together with the token.
        ApplyCodeRequest rq = new ApplyCodeRequest("apply", code);
        SharedData.instance().m_ActivatingVoucher = true;
        // getIdToken(true) forces a refresh from the server instead of using a cached token, so
        // without a connection the call ends in the else branch below.
        user.getIdToken(true).addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null && task.getResult().getToken() != null)
            {
                // The network call runs on a new thread and its results come back on the main
                // thread. The lifecycle transformer binds the stream to the caller's lifecycle.
                m_RetrofitFirebaseServerApi.create(ApplyCodeService.class)
                        .applyCode(task.getResult().getToken(), voucherCode, rq)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(lifecycleTransformer)
                        .subscribe(applyCodeResponse -> {
                            SharedData.instance().m_ActivatingVoucher = false;
                            if (m_Listener != null)
                            {
                                m_Listener.applyCodeSuccessful(code, voucherCode, applyCodeResponse);
                            }
                        }, error -> {
                            SharedData.instance().m_ActivatingVoucher = false;
                            if (m_Listener != null)
                            {
                                m_Listener.applyCodeError(code, voucherCode, error);
                            }
                        });
            }
            else
            {
                SharedData.instance().m_ActivatingVoucher = false;
                if (m_Listener != null)
                {
                    m_Listener.applyCodeError(code, voucherCode, task.getException());
                }
            }
        });
    }

    /**
     * Builds the allow-app check but does not send it: the Completable runs the request only when
     * subscribed, and the caller chooses the schedulers.
     */
    public Completable prepareCheckAllowAppRequest()
    {
        return m_RetrofitFirebaseServerApi.create(CheckAllowAppService.class).check("3");
    }


    /**
     * Reads all of the user's conversations once and passes them to saveConversationFromFirebase,
     * keyed by the child keys under conversations/<uid>. The map is null when the user has none,
     * and a cancelled read goes to userDataCancelled.
     */
    public void loadConversation()
    {
        final FirebaseUser user = getCurrentUser();
        if (user == null) return;
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("conversations");
        ref.child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The anonymous subclass keeps the generic map type available to the deserializer
                // despite erasure.
                GenericTypeIndicator<Map<String, FirebaseConversation>> items = new GenericTypeIndicator<Map<String, FirebaseConversation>>() {};
                Map<String, FirebaseConversation> conversations = dataSnapshot.getValue(items);
                if (m_Listener != null)
                {
                    m_Listener.saveConversationFromFirebase(conversations);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (m_Listener != null)
                {
                    m_Listener.userDataCancelled(databaseError);
                }
            }
        });
    }
}
