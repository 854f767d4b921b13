/*
 * Keeps translation history items and the conversations that group them in two SQLite tables. A
 * history row points to its conversation through conversationId, which holds the conversation's
 * firebaseId rather than its row id. Language codes and flags are stored as comma-joined text, and
 * times as "yyyy-MM-dd HH:mm:ss" text; the readers split and parse these back and resolve codes
 * through FirebaseRemoteConfigUtils. Writers fill missing firebaseIds and times on the objects
 * passed in and run inside transactions, and the unsync queries select rows whose flags text lacks
 * the sync marker. Callers share one helper through getInstance.
 */
package com.eltatro.conversation.dababase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.FirebaseConversation;
import com.eltatro.conversation.models.FirebaseConversationItem;
import com.eltatro.conversation.models.HistoryItem;
import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SpeechDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "SpeechDatabase";
    /**
     * Any change to this number reaches onUpgrade, which drops both tables, so raising it erases
     * all stored history and conversations on the device.
     */
    public static final int DATABASE_VERSION = 19;


    private static final String HISTORY_TABLE = "history";
    private static final String CONVERSATION_TABLE = "conversation";

    private static SpeechDatabaseHelper m_Instance;


    /**
     * Synchronized so concurrent first calls build only one helper; the context passed first is
     * kept, and later contexts are ignored.
     */
    public static synchronized SpeechDatabaseHelper getInstance(Context context) {
        if (m_Instance == null)
            m_Instance = new SpeechDatabaseHelper(context);

        return m_Instance;
    }


    public SpeechDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE clause with ON CONFLICT REPLACE makes inserting an item whose firebaseId and
        // conversationId pair already exists delete the old row and insert the new one, so
        // importing the same synced item twice leaves one row.
        String CREATE_HISTORY_TABLE = "CREATE TABLE " + HISTORY_TABLE + "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "firebaseId TEXT," +
                "conversationId TEXT," +
                "langCodeFrom TEXT," +
                "langCodeTo TEXT," +
                "text TEXT," +
                "translatedText TEXT," +
                "flags TEXT," +
                "dateTime DATETIME," +

                "UNIQUE (firebaseId,conversationId) ON CONFLICT REPLACE" +
                ")";
        db.execSQL(CREATE_HISTORY_TABLE);


        // Conversations are unique by firebaseId alone, and a clash replaces the old row in the
        // same way as for history items.
        String CREATE_CONVERSATION_TABLE = "CREATE TABLE " + CONVERSATION_TABLE + "(" +
                "id INTEGER PRIMARY KEY," + // Define a primary key
                "firebaseId TEXT," +
                "langCodes TEXT," +
                "firstText TEXT," +
                "firstTranslatedText TEXT," +
                "firstLangCodeFrom TEXT," +
                "firstLangCodeTo TEXT," +
                "flags TEXT," +
                "startTime DATETIME," +
                "endTime DATETIME," +

                "UNIQUE (firebaseId) ON CONFLICT REPLACE" +
                ")";

        db.execSQL(CREATE_CONVERSATION_TABLE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: every version change discards the data and rebuilds the empty
        // schema.
        if (oldVersion != newVersion) {
            // Drop all old tables and recreate them
            db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + CONVERSATION_TABLE);
            onCreate(db);
        }
    }

    /**
     * Inserts the item, writes the new row id back into item.id, and, when asked, moves the
     * conversation's endTime to the item's time. It returns the same item, or null when anything
     * throws, in which case the transaction is rolled back. Building the values may also assign
     * item.firebaseId.
     */
    public HistoryItem addHistory(HistoryItem item, boolean updateConversation) {
        // Create and/or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            // insertOrThrow makes insert errors reach the catch block; a firebaseId and
            // conversationId clash does not throw, because the table replaces the old row.
            item.id = db.insertOrThrow(HISTORY_TABLE, null, createConversationHistoryItemValues(item));

            if (updateConversation) {
                ContentValues values = new ContentValues();
                // item.time is filled only here; when it was null, the row's own dateTime was
                // already stamped with a separately taken current time while the values were
                // built.
                if (item.time == null) {
                    item.time = new Date();
                }

                values.put("endTime", getDateTime(item.time));
                // An item's conversationId is its conversation's firebaseId, not the row id.
                // Updating zero rows is not an error; only the conversation's endTime changes.
                db.update(CONVERSATION_TABLE, values, "firebaseId= ?", new String[]{item.conversationId});
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("HistoryDatabaseHelper", "Error while trying to add history to database");
            // Returning here still runs the finally block, and because the transaction was not
            // marked successful, ending it rolls back the insert.
            return null;
        } finally {
            db.endTransaction();
        }

        return item;
    }

    /**
     * Converts a synced remote item into row values, marking it with the sync flag and turning
     * timeInMillis into a Date. It returns null when either language code is unknown to remote
     * config, and the caller then skips that item.
     */
    private ContentValues createConversationHistoryItemValues(FirebaseConversationItem firebaseItem, String conversationId)
    {
        LanguageItem langFrom = FirebaseRemoteConfigUtils.instance().getLanguageItem(firebaseItem.langCodeFrom);
        LanguageItem langTo = FirebaseRemoteConfigUtils.instance().getLanguageItem(firebaseItem.langCodeTo);

        if(langFrom == null || langTo == null)
        {
            return null;
        }

        Set<String> flags = new HashSet<String>();
        flags.add(HistoryItem.FLAG_FIREBASE_SYNC);

        HistoryItem item = new HistoryItem(firebaseItem.id, conversationId, langFrom, langTo, firebaseItem.text, firebaseItem.translatedText, flags, new Date(firebaseItem.timeInMillis));
        return createConversationHistoryItemValues(item);
    }


    /**
     * The id is included only when positive, so an item with id 0 gets a fresh row id from SQLite.
     * A missing firebaseId is generated and written back onto the item, so the caller can later
     * match the row.
     */
    private ContentValues createConversationHistoryItemValues(HistoryItem item) {
        ContentValues values = new ContentValues();

        if (item.id > 0)
            values.put("id", item.id);

        if (item.firebaseId == null)
            item.firebaseId = Utils.generateStringId();

        // Flags are joined with commas in set iteration order, for example {a, b} becomes "a,b";
        // an empty set becomes "", which reads back as a set holding one empty string.
        String flags = "";
        for (String flag : item.flags) {
            if (flags.length() > 0)
                flags += ",";
            flags += flag;
        }

        values.put("firebaseId", item.firebaseId);
        values.put("conversationId", item.conversationId);
        // Both languages must be non-null; otherwise the resulting exception is caught by the
        // calling method and the write fails.
        values.put("langCodeFrom", item.langFrom.longCode);
        values.put("langCodeTo", item.langTo.longCode);
        values.put("text", item.text);
        values.put("translatedText", item.translatedText);
        values.put("flags", flags);

        if (item.time != null)
            values.put("dateTime", getDateTime(item.time));
        else
            values.put("dateTime", getDateTime(new Date()));


        return values;
    }

    /**
     * Imports a batch of remote conversations and their items in one transaction. A conversation
     * whose first languages are unknown is skipped together with all of its items, and an item
     * with unknown languages is skipped alone. Any exception rolls back the whole batch and
     * returns false; otherwise it returns true, even if everything was skipped.
     */
    public boolean addFirebaseConversations(Collection<FirebaseConversation> firebaseConversations)
    {
        // Create and/or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {

            for(FirebaseConversation firebaseConversation : firebaseConversations)
            {
                ContentValues values = createConversationValues(firebaseConversation);
                if( values == null )
                    continue;

                db.insertOrThrow(CONVERSATION_TABLE, null, values);

                if(firebaseConversation.items != null) {
                    for( FirebaseConversationItem firebaseConversationItem : firebaseConversation.items.values() ){
                        // Items are linked by the remote conversation's id, the same value the
                        // conversation row stores as its firebaseId.
                        values = createConversationHistoryItemValues(firebaseConversationItem, firebaseConversation.id);
                        if( values == null )
                            continue;

                        db.insertOrThrow(HISTORY_TABLE, null, values);
                    }

                }
            }

            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.d("HistoryDatabaseHelper", "Error while trying to add firebase conversations to database");

            e.printStackTrace();
            return false;
        }
        finally {
            db.endTransaction();
        }

        return true;
    }

    /**
     * Inserts the conversation, stores the new row id in conversation.id, and returns the same
     * object, or null after rolling back on any exception. Building the values fills a missing
     * firebaseId, startTime and endTime on the object.
     */
    public Conversation addConversation(Conversation conversation) {
        // Create and/or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            conversation.id = db.insertOrThrow(CONVERSATION_TABLE, null, createConversationValues(conversation));

        db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("HistoryDatabaseHelper", "Error while trying to add history to database");
            return null;
        } finally {
            db.endTransaction();
        }

        return conversation;
    }


    /**
     * Deletes the conversation row by row id and its items by firebaseId in one transaction, so
     * either both deletes apply or neither does. Deleting zero rows is not an error, so an id with
     * no row still returns true; only an exception returns false.
     */
    public boolean removeConversation(Conversation conversation) {
        // Create and/or open the database for writing
        SQLiteDatabase db = getWritableDatabase();

        boolean result = true;
        db.beginTransaction();
        try {
            // Ensures the conversation has a firebaseId
            createConversationValues(conversation);

            String whereClause = "id=" + conversation.id;
            String whereClauseItems = "conversationId= ?";
            db.delete(CONVERSATION_TABLE, whereClause, null);
            db.delete(HISTORY_TABLE, whereClauseItems, new String[]{conversation.firebaseId});

            db.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("HistoryDatabaseHelper", "Error while trying to remove conversation from database");

            result = false;
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Unknown codes in the language list are dropped, so the codes [en, xx] with xx unknown give a
     * one-item list; an unknown first-from or first-to code instead makes the whole conversation
     * return null.
     */
    private ContentValues createConversationValues(FirebaseConversation firebaseConversation)
    {
        List<LanguageItem> langItems = new LinkedList<>();
        for(String langCode: firebaseConversation.langCodeItems)
        {
            LanguageItem item = FirebaseRemoteConfigUtils.instance().getLanguageItem(langCode);
            if(item != null)
            {
                langItems.add(item);
            }
        }

        LanguageItem firstLangFrom = FirebaseRemoteConfigUtils.instance().getLanguageItem(firebaseConversation.firstLangCodeFrom);
        LanguageItem firstLangTo = FirebaseRemoteConfigUtils.instance().getLanguageItem(firebaseConversation.firstLangCodeTo);
        if(firstLangFrom == null || firstLangTo == null)
        {
            return null;
        }


        Set<String> flags = new HashSet<String>();
        flags.add(Conversation.FLAG_FIREBASE_SYNC);
        Conversation conversation = new Conversation(
                firebaseConversation.id,
                langItems,
                firebaseConversation.firstText,
                firebaseConversation.firstTranslatedText,
                firstLangFrom,
                firstLangTo,
                new Date(firebaseConversation.startTimeInMillis),
                new Date(firebaseConversation.endTimeInMillis),
                null,
                flags);


        return createConversationValues(conversation);
    }

    /**
     * Fills a missing firebaseId, startTime and endTime on the conversation itself, so the object
     * matches the row it will become. The id is included only when positive, and both first
     * languages must be non-null.
     */
    private ContentValues createConversationValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        if (conversation.id > 0)
            values.put("id", conversation.id);

        if (conversation.firebaseId == null)
            conversation.firebaseId = Utils.generateStringId();

        String langCodes = "";
        for (LanguageItem item : conversation.languageItems) {
            if (langCodes.length() > 0)
                langCodes += ",";
            langCodes += item.longCode;
        }

        String flags = "";
        for (String flag : conversation.flags) {
            if (flags.length() > 0)
                flags += ",";
            flags += flag;
        }

        values.put("flags", flags);
        values.put("firebaseId", conversation.firebaseId);
        values.put("langCodes", langCodes);
        values.put("firstText", conversation.firstText);
        values.put("firstTranslatedText", conversation.firstTranslatedText);
        values.put("firstLangCodeFrom", conversation.firstLangFrom.longCode);
        values.put("firstLangCodeTo", conversation.firstLangTo.longCode);

        if (conversation.startTime == null) {
            conversation.startTime = new Date();
        }

        values.put("startTime", getDateTime(conversation.startTime));

        if (conversation.endTime == null) {
            conversation.endTime = new Date();
        }

        values.put("endTime", getDateTime(conversation.endTime));

        return values;
    }

    /**
     * Looks up the row by row id, then attaches its items, matched through the conversation's
     * firebaseId and sorted by dateTime ascending. Returns null when no row has that id.
     */
    public Conversation getConversation(long convId) {
        String selection = "id=" + String.valueOf(convId);
        List<Conversation> list = getConversations(selection);
        if (list.size() == 0) {
            return null;
        }

        Conversation conversation = list.get(0);
        selection = "conversationId= ?";
        List<HistoryItem> listItems = getHistoryItems(selection, new String[]{conversation.firebaseId});
        conversation.historyItems = listItems;

        return conversation;
    }


    /**
     * The selection is placed as raw SQL in the WHERE clause, with no bound arguments.
     */
    public List<HistoryItem> getHistoryItems(String selection) {
        return getHistoryItems(selection, null);
    }


    /**
     * Returns items sorted oldest first by dateTime; a null selection reads the whole table. The
     * fixed-width date pattern lets ordering by text follow time order.
     */
    private List<HistoryItem> getHistoryItems(String selection, String[] selectionArgs) {
        List<HistoryItem> list = new ArrayList<>();

        String order = "ASC";
        String date = "dateTime";

        String query;
        if (selection != null) {
            query = String.format("SELECT * FROM %s WHERE %s ORDER BY %s %s", HISTORY_TABLE, selection, date, order);
        }
        else {
            query = String.format("SELECT * FROM %s ORDER BY %s %s", HISTORY_TABLE, date, order);
        }


        SQLiteDatabase db = getReadableDatabase();
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Cursor cursor = db.rawQuery(query, selectionArgs);
        // A failure on any row, such as an unparseable date or null flags, stops the loop and is
        // only logged, so the list holds just the rows read before it.
        try {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("id");
                int firebaseIdIndex = cursor.getColumnIndex("firebaseId");
                int convIndex = cursor.getColumnIndex("conversationId");
                int langCodeFromIndex = cursor.getColumnIndex("langCodeFrom");
                int langCodeToIndex = cursor.getColumnIndex("langCodeTo");
                int textIndex = cursor.getColumnIndex("text");
                int flagIndex = cursor.getColumnIndex("flags");
                int translatedTextIndex = cursor.getColumnIndex("translatedText");
                int dateTimeIndex = cursor.getColumnIndex("dateTime");

                do {
                    // Language codes are resolved again on every read, so a code that remote
                    // config no longer knows gives a null language.
                    HistoryItem item = new HistoryItem(
                            cursor.getLong(idIndex),
                            cursor.getString(firebaseIdIndex),
                            cursor.getString(convIndex),
                            FirebaseRemoteConfigUtils.instance().getLanguageItem(cursor.getString(langCodeFromIndex)),
                            FirebaseRemoteConfigUtils.instance().getLanguageItem(cursor.getString(langCodeToIndex)),
                            cursor.getString(textIndex),
                            cursor.getString(translatedTextIndex),
                            new HashSet<String>(Arrays.asList(cursor.getString(flagIndex).split(","))),
                            myFormat.parse(cursor.getString(dateTimeIndex))
                    );

                    list.add(item);

                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            Log.e("HistoryDatabaseHelper", "Error while trying to get history items from database", e);
            e.printStackTrace();
        }
        finally {
            // Closing in finally releases the cursor even when the loop ends early.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }


    public List<Conversation> getConversations() {
        return getConversations(null);
    }


    /**
     * Returns conversations newest first by startTime, without their history items. As with the
     * items, a row that fails to parse ends the read, and only the earlier rows are returned.
     */
    public List<Conversation> getConversations(String selection) {
        List<Conversation> list = new ArrayList<>();

        String order = "DESC";
        String date = "startTime";

        String query;
        if (selection != null) {
            query = String.format("SELECT * FROM %s WHERE %s ORDER BY %s %s", CONVERSATION_TABLE, selection, date, order);
        }
        else {
            query = String.format("SELECT * FROM %s ORDER BY %s %s", CONVERSATION_TABLE, date, order);
        }

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("id");
                int firebaseIdIndex = cursor.getColumnIndex("firebaseId");
                int langCodesIndex = cursor.getColumnIndex("langCodes");
                int firstTextIndex = cursor.getColumnIndex("firstText");
                int firstTranslatedTextIndex = cursor.getColumnIndex("firstTranslatedText");
                int firstLangCodeFromIndex = cursor.getColumnIndex("firstLangCodeFrom");
                int firstLangCodeToIndex = cursor.getColumnIndex("firstLangCodeTo");
                int flagIndex = cursor.getColumnIndex("flags");
                int startTimeIndex = cursor.getColumnIndex("startTime");
                int endTimeIndex = cursor.getColumnIndex("endTime");
                SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

                do {
                    // There is no null check here, unlike when writing, so an unknown code adds a
                    // null entry to the list.
                    String langCodes[] = cursor.getString(langCodesIndex).split(",");
                    LinkedList<LanguageItem> langCodeItems = new LinkedList<>();
                    for (String code : langCodes) {
                        langCodeItems.add(FirebaseRemoteConfigUtils.instance().getLanguageItem(code));
                    }

                    Conversation item = new Conversation(
                            cursor.getLong(idIndex),
                            cursor.getString(firebaseIdIndex),
                            langCodeItems,
                            cursor.getString(firstTextIndex),
                            cursor.getString(firstTranslatedTextIndex),
                            FirebaseRemoteConfigUtils.instance().getLanguageItem(cursor.getString(firstLangCodeFromIndex)),
                            FirebaseRemoteConfigUtils.instance().getLanguageItem(cursor.getString(firstLangCodeToIndex)),
                            myFormat.parse(cursor.getString(startTimeIndex)),
                            myFormat.parse(cursor.getString(endTimeIndex)),
                            null,
                            new HashSet<String>(Arrays.asList(cursor.getString(flagIndex).split(","))));

                    list.add(item);

                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            Log.e("HistoryDatabaseHelper", "Error while trying to get history items from database", e);
            e.printStackTrace();
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }


    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state; the
     * pattern keeps whole seconds, so milliseconds are lost when a time is written and read back.
     */
    private String getDateTime(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Rewrites only the flags column of each conversation, matched by firebaseId. Errors are
     * printed and the whole batch is rolled back, and the caller gets no signal.
     */
    public void updateConversationFlags(Conversation ... conversations) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Conversation conversation : conversations) {
                String flags = "";
                for (String flag : conversation.flags) {
                    if (flags.length() > 0)
                        flags += ",";
                    flags += flag;
                }

                ContentValues values = new ContentValues();
                values.put("flags", flags);
                db.update(CONVERSATION_TABLE, values, "firebaseId= ?", new String[]{conversation.firebaseId});
            }


            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();

        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Each item is matched by its firebaseId and conversationId pair, the same pair the UNIQUE
     * constraint covers, so at most one row changes per item.
     */
    public void updateConversationItemFlags(HistoryItem ... conversations) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (HistoryItem conversation : conversations) {
                String flags = "";
                for (String flag : conversation.flags) {
                    if (flags.length() > 0)
                        flags += ",";
                    flags += flag;
                }

                ContentValues values = new ContentValues();
                values.put("flags", flags);
                db.update(HISTORY_TABLE, values, "firebaseId= ? AND conversationId= ?", new String[]{conversation.firebaseId, conversation.conversationId});
            }


            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();

        }
        finally {
            db.endTransaction();
        }
    }

    public List<Conversation> getUnsyncConversations()
    {
        // LIKE with % on both sides matches the marker anywhere in the comma-joined flags; a row
        // with NULL flags matches neither LIKE nor NOT LIKE and is left out.
        return getConversations("flags NOT LIKE '%flag.firebase.sync%'");
    }

    public List<HistoryItem> getUnsyncConversationItems()
    {
        // Uses the same substring test on the history table, and the result comes back oldest
        // first.
        return getHistoryItems("flags NOT LIKE '%flag.firebase.sync%'");
    }

}
