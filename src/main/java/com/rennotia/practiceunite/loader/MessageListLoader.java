/*
 * Builds the conversation list for a messages screen from the local ORMLite database. It makes one
 * entry per direct-message counterpart and one per physician group, each holding the newest
 * visible message for the CEO-connect flag and a count of unconfirmed incoming messages, with the
 * newest thread first. loadInBackground collects counterpart and group ids, loads the latest
 * message per thread, and fills in placeholder Physician or PhysicianGroup objects for ids not
 * stored locally. Those ids are queued for SyncTask, which fetches the records from the server,
 * writes them to the database and broadcasts "syncCompleted" locally. deliverResult and
 * onStartLoading cache the last list so a restarted loader can redeliver it without querying
 * again.
 */
package com.rennotia.practiceunite.loader;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.ArraySet;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennotia.practiceunite.loader2.ResultLoader;
import com.rennotia.practiceunite.misc.App;
import com.rennotia.practiceunite.misc.ServerApi;
import com.rennotia.practiceunite.misc.ServerResponse;
import com.rennotia.practiceunite.model.HospitalComponentMenuItem;
import com.rennotia.practiceunite.model.Physician;
import com.rennotia.practiceunite.model.PhysicianGroup;
import com.rennotia.practiceunite.model.PrivateMessage;
import com.rennotia.practiceunite.model.PrivateMessageItem;
import com.rennotia.practiceunite.util.ModelSync;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MessageListLoader extends ResultLoader<List<PrivateMessageItem>> {
	@SuppressWarnings("unused")
	private final int userId;
	/**
	 * Selects which message set every query reads: only rows whose is_ceo_connect equals this
	 * flag.
	 */
	private boolean ceoConnect = false;
	private boolean showHidden = false;
	private String searchText = null;
	/**
	 * Last list handed to deliverResult; onStartLoading redelivers it when no content change is
	 * pending.
	 */
	private List<PrivateMessageItem> messages;

	public MessageListLoader(Context context, boolean ceo, boolean withHidden) {
		super(context);
		userId = App.getUserId(context);
		ceoConnect = ceo;
		showHidden = withHidden;
	}

	/**
	 * Holds the most recent sync; a later load that finds missing ids cancels this task before
	 * starting a new one.
	 */
	private SyncTask syncTask;

	private class SyncTask extends AsyncTask<List<String>, String, Void> {

		@SafeVarargs
		@Override
		final protected Void doInBackground(List<String>... params) {
			// Positions follow the execute call in loadInBackground: physician ids, then group
			// ids, then patient ids.
			List<String> userIds = params[0];
			List<String> missingGroups = params[1];
			List<String> missingPatients = params[2];
			String result;
			// Each of the three requests is skipped when the task is cancelled or its list is
			// empty, and each catches its own failure, so a failed group fetch still lets the
			// patient and user fetches run.
			if (!isCancelled() && missingGroups.size() > 0) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("group_ids", new JSONArray(missingGroups).toString());

				try {
					result = ServerApi.postFormSync("user/getPhysicianGroup", data);
					ServerResponse sr = new ServerResponse(result);
					// The response is read as a JSON array, and each element is written to the
					// local database through ModelSync.
					JSONArray jsonObjects = (JSONArray) sr.response;
					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							ModelSync.syncPhysicianGroup(jsonObjects.getJSONObject(i), App.getDatabaseHelper());
						}
					}
				} catch (Exception ex) {
					Log.i(SyncTask.class.getName(), ex.getMessage());
				}
			}
			if (!isCancelled() && missingPatients.size() > 0) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("patient_ids", new JSONArray(missingPatients).toString());

				try {
					result = ServerApi.postFormSync("user/getPatients", data);
					ServerResponse sr = new ServerResponse(result);
					JSONArray jsonObjects = (JSONArray) sr.response;
					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							ModelSync.syncPatient(jsonObjects.getJSONObject(i), App.getDatabaseHelper());
						}
					}
				} catch (Exception ex) {
					Log.i(SyncTask.class.getName(), ex.getMessage());
				}
			}
			if (!isCancelled() && userIds.size() > 0) {
				Map<String, String> data = new HashMap<String, String>();
				data.put("ids", new JSONArray(userIds).toString());

				try {
					result = ServerApi.postFormSync("user/getUsers", data);
					ServerResponse sr = new ServerResponse(result);
					JSONArray jsonObjects = (JSONArray) sr.response;
					if (jsonObjects.length() > 0) {
						for (int i = 0; i < jsonObjects.length(); i++) {
							ModelSync.syncPhysician(jsonObjects.getJSONObject(i), App.getDatabaseHelper());
						}
					}
				} catch (Exception ex) {
					Log.i(SyncTask.class.getName(), ex.getMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A cancelled task sends no broadcast, so only the sync that replaced it announces
			// completion.
			if (!isCancelled()) {
				LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("syncCompleted"));
			}
		}
	}

	/**
	 * Returns the value of every HospitalComponentMenuItem named "physician"; these ids are
	 * excluded as senders when threads are listed. A query failure is printed and yields whatever
	 * was collected, possibly an empty array.
	 */
	private String[] loadPhysicianIds() {
		final List<String> physician_ids = new ArrayList<String>();
		try {
			List<HospitalComponentMenuItem> ids =
					App.getDatabaseHelper().getHospitalComponentMenuItemDao().queryBuilder().where().eq("name", "physician").query();
			for (HospitalComponentMenuItem m : ids) {
				physician_ids.add(m.value);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return physician_ids.toArray(new String[physician_ids.size()]);
	}

	/**
	 * Newest direct message with p on either side. or(2) merges the two id tests into one clause,
	 * and and(6) joins that clause with the five filters after it: (sender is p or receiver is p),
	 * no pm group, patient or physician group, matching CEO flag, not hidden.
	 */
	private PrivateMessage findLatestMessage(Physician p) throws SQLException {
		QueryBuilder<PrivateMessage, Integer> qb =
				App.getDatabaseHelper().getPrivateMessageDao().queryBuilder();
		Where<PrivateMessage, Integer> w = qb.where();
		w.eq("sender_id", p.id).eq("receiver_id", p.id).or(2);
		w.eq("pm_group_id", 0).eq("patient_id", 0).eq("physician_group_id", 0).eq("is_ceo_connect", ceoConnect)
				.eq("hidden", false).and(6);
		qb.orderBy("created_at", false);
		return qb.queryForFirst();
	}

	/**
	 * Same filter as findLatestMessage, but it returns raw strings in the order _id, sender_id,
	 * receiver_id, created_at, so the ids are available even when the related Physician rows are
	 * absent. It returns null when nothing matches.
	 */
	private String[] findLatestMessageRaw(Physician p) throws SQLException {
		QueryBuilder<PrivateMessage, Integer> qb =
				App.getDatabaseHelper().getPrivateMessageDao().queryBuilder();
		qb.selectRaw("_id", "sender_id", "receiver_id", "created_at");
		Where<PrivateMessage, Integer> w = qb.where();
		w.eq("sender_id", p.id).eq("receiver_id", p.id).or(2);
		w.eq("pm_group_id", "0").eq("patient_id", "0").eq("physician_group_id", "0").eq("is_ceo_connect", ceoConnect)
				.eq("hidden", false).and(6);
		qb.orderBy("created_at", false);
		return qb.queryRawFirst();
	}

	/**
	 * Newest visible message in group g for the current CEO flag; unlike the direct query, it does
	 * not test pm_group_id or patient_id.
	 */
	private PrivateMessage findLatestGroupMessage(PhysicianGroup g) throws SQLException {
		QueryBuilder<PrivateMessage, Integer> qb =
				App.getDatabaseHelper().getPrivateMessageDao().queryBuilder();
		Where<PrivateMessage, Integer> w = qb.where();
		w.eq("physician_group_id", g.id).and().eq("hidden", false).and().eq("is_ceo_connect", ceoConnect);
		qb.orderBy("created_at", false);
		return qb.queryForFirst();
	}

	private String[] findLatestGroupMessageRaw(PhysicianGroup g) throws SQLException {
		QueryBuilder<PrivateMessage, Integer> qb =
				App.getDatabaseHelper().getPrivateMessageDao().queryBuilder();
		qb.selectRaw("_id", "sender_id", "receiver_id", "created_at");
		Where<PrivateMessage, Integer> w = qb.where();
		w.eq("physician_group_id", g.id).and().eq("hidden", false).and().eq("is_ceo_connect", ceoConnect);
		qb.orderBy("created_at", false);
		return qb.queryRawFirst();
	}

	/**
	 * The previously delivered list is emptied in place before it is replaced, unless it is the
	 * same object, so anything still holding it sees an empty list. The new list is cached even
	 * while the loader is stopped, but it is passed on only while started.
	 */
	@Override
	public void deliverResult(List<PrivateMessageItem> data) {
		List<PrivateMessageItem> oldData = messages;
		if (oldData != null && oldData != data) {
			oldData.clear();
		}

		messages = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public List<PrivateMessageItem> loadInBackground() {

		List<PrivateMessageItem> all = new ArrayList<PrivateMessageItem>();
		final String physician_ids[] = loadPhysicianIds();

		final StringBuilder sb = new StringBuilder(physician_ids.length);
		for (int i = 0, cnt = physician_ids.length; i < cnt; i++) {
			sb.append(physician_ids[i]);
			if (i + 1 != cnt) sb.append(" ");
		}
		final List<String> newPhysicianIds = new ArrayList<String>();
		final List<String> newPhysicianGroupIds = new ArrayList<String>();
		final List<String> newPatientIds = new ArrayList<String>();

		// The ids are joined with spaces and split again to get a List for notIn; for example, ids
		// 12 and 34 become "12 34" and then ["12", "34"].
		final List phys_ids = Arrays.asList(sb.toString().split(" "));

		try {
			Dao<PrivateMessage, Integer> messageDao = App.getDatabaseHelper().getPrivateMessageDao();

			// queries to find list of distinct threads people and groups
			ArraySet<String> uniqueSenderList = new ArraySet<String>();
			// Senders of direct messages (no pm group, patient or physician group), excluding the
			// physician ids above; the ArraySet drops repeats when receivers are added next.
			QueryBuilder<PrivateMessage, Integer> qb = messageDao.queryBuilder();
			qb.distinct().selectColumns("sender_id");
			qb.where().eq("pm_group_id", "0").and().eq("patient_id", "0").and().eq("physician_group_id", "0").and().notIn(
					"sender_id", phys_ids).and().eq("is_ceo_connect", ceoConnect);
			qb.orderBy("created_at", false);
			for (String[] columnValues : qb.queryRaw()) {
				uniqueSenderList.add(columnValues[0]);
			}

			// Receivers are added without the physician-id exclusion, so a listed physician who
			// received a direct message still gets a thread.
			qb = messageDao.queryBuilder();
			qb.reset();
			qb.selectColumns("receiver_id");
			qb.where().eq("pm_group_id", 0).and().eq("patient_id", 0).and().eq("physician_group_id", 0).and().eq(
					"is_ceo_connect", ceoConnect);
			qb.orderBy("created_at", false);
			qb.distinct();

			for (String[] columnValues : qb.queryRaw()) {
				uniqueSenderList.add(columnValues[0]);
			}

			Dao<Physician, Integer> physicianDao = App.getDatabaseHelper().getPhysicianDao();
			List<Physician> users = new ArrayList<Physician>();
			// This local shadows the field of the same name. It is the id used to skip the current
			// user and to count unread messages below.
			int userId = App.getUserId(App.getAppContext());
			Physician user;
			Map<Integer, Physician> userMap = new HashMap<Integer, Physician>();
			for (String uid : uniqueSenderList) {
				// The current user never gets a thread of their own. An id missing from the
				// Physician table gets a placeholder holding only its id and is queued for the
				// server sync.
				if (Integer.parseInt(uid) == userId) continue;
				user = physicianDao.queryForId(Integer.valueOf(uid));
				if (null == user) {
					user = new Physician();
					user.id = Integer.parseInt(uid);
					newPhysicianIds.add(uid);
				}
				users.add(user);
				userMap.put(user.id, user);
			}

			// get messages between people
			List<PrivateMessage> threads = new ArrayList<PrivateMessage>();
			PrivateMessage message;
			for (Physician p : users) {
				message = findLatestMessage(p);
				if (null != message) {
					// sender or receiver not stored locally: fall back to the raw ids
					if (null == message.sender || null == message.receiver) {
						// Index 1 is sender_id and index 2 is receiver_id, per the selectRaw
						// order; a null row or a bad id is reported and leaves that side unset.
						String[] columnValues = findLatestMessageRaw(p);
						try {
							if (null == message.sender) {
								user = new Physician();
								user.id = Integer.parseInt(columnValues[1]);
								message.sender = user;
							}
							if (null == message.receiver) {
								user = new Physician();
								user.id = Integer.parseInt(columnValues[2]);
								message.receiver = user;
							}
						} catch (Exception ex) {
							App.reportError(MessageListLoader.class.getName(), ex, "Error 103");
						}
					}
					// Links the thread to the Physician objects built above, placeholders
					// included, instead of querying again.
					if (userMap.containsKey(message.sender.id))
						message.setPhysicianRecord(userMap.get(message.sender.id));
					if (userMap.containsKey(message.receiver.id))
						message.setAssignedPhysician(userMap.get(message.receiver.id));
					threads.add(message);
				}
			}

			Collections.sort(threads, new Comparator<PrivateMessage>() {
				@Override
				public int compare(PrivateMessage lhs, PrivateMessage rhs) {
					return lhs.created_at.compareTo(rhs.created_at);
				}
			});

			// get messages in physician groups
			qb.reset();
			// The builder was reset, so this query starts with no earlier columns, filter or
			// ordering. It lists each physician group that has a message in a pm group, not tied
			// to a patient and not sent by a listed physician.
			qb.distinct().selectColumns("physician_group_id");
			qb.where().gt("pm_group_id", 0).and().eq("patient_id", 0).and().gt("physician_group_id", 0).and().
					notIn("sender_id", phys_ids).and().eq("is_ceo_connect", ceoConnect);
			qb.orderBy("created_at", false);

			PrivateMessage groupMsg = null;
			PhysicianGroup pg;
			String[] columnValues = null;
			Dao<PhysicianGroup, Integer> pgd = App.getDatabaseHelper().getPhysicianGroupDao();
			for (String[] rs : qb.queryRaw()) {
				pg = pgd.queryForId(Integer.valueOf(rs[0]));
				// Groups not stored locally get a placeholder named "loading.." and are queued for
				// the sync.
				if (null == pg) {
					newPhysicianGroupIds.add(rs[0]);
					pg = new PhysicianGroup();
					pg.name = "loading..";
					pg.id = Integer.parseInt(rs[0]);
				}
				groupMsg = findLatestGroupMessage(pg);
				if (null != groupMsg) {
					if (null == groupMsg.sender || null == groupMsg.receiver) {
						// loadSender is tried first; any side still null afterwards is filled from
						// the raw ids, as for direct threads.
						groupMsg.loadSender();
						columnValues = findLatestGroupMessageRaw(pg);
						try {
							if (null == groupMsg.sender) {
								user = new Physician();
								user.id = Integer.parseInt(columnValues[1]);
								groupMsg.sender = user;
							}
							if (null == groupMsg.receiver) {
								user = new Physician();
								user.id = Integer.parseInt(columnValues[2]);
								groupMsg.receiver = user;
							}
						} catch (Exception ex) {
							App.reportError(MessageListLoader.class.getName(), ex, "Error 103");
						}
					}
					groupMsg.setPhysicianGroup(pg);
					// Unlike direct threads, both people are looked up in the Physician table, so
					// either may be null when not stored locally.
					groupMsg.setPhysicianRecord(physicianDao.queryForId(groupMsg.sender.id));
					groupMsg.setAssignedPhysician(physicianDao.queryForId(groupMsg.receiver.id));
					threads.add(groupMsg);
				}
			}

			PrivateMessageItem item;
			// count unconfirmed messages for each thread
			for (PrivateMessage msg : threads) {
				// find patient messages/patients
				if (msg.pm_group_id == 0 && msg.physician_group_id == 0 && msg.patient_id != 0) {
					msg.setSyncStamp(messageDao.queryBuilder().where().eq("patient_id", msg.patient_id).
							and().isNull("receipt_confirmed_at").and().eq("hidden", false).and().eq("receiver_id",
							userId).countOf());
				} else {
					if (msg.pm_group_id == 0 && msg.physician_group_id == 0) {
						// The counterpart is whichever side is not the current user: with user 5,
						// a message from 5 to 9 gives 9, and one from 9 to 5 also gives 9.
						int otherUserId = msg.sender.id == userId ? msg.receiver.id : msg.sender.id;
						Where<PrivateMessage, Integer> w = messageDao.queryBuilder().where();
						// and(7) requires all seven clauses: visible messages from the counterpart to
						// the current user that are still unconfirmed.
						w.eq("sender_id", otherUserId).eq("receiver_id", userId).isNull("receipt_confirmed_at").
								eq("patient_id", "0").eq("physician_group_id", "0").eq("is_ceo_connect",
								ceoConnect).eq("hidden", false)
								.and(7);

						// The unread count is stored on the thread's message through setSyncStamp.
						msg.setSyncStamp(w.countOf());
					} else {
						// Group threads count every unconfirmed visible message in the group
						// addressed to the current user, whoever sent it.
						msg.setSyncStamp(messageDao.queryBuilder().where().eq("physician_group_id",
								msg.physician_group_id).and().isNull("receipt_confirmed_at").and().eq(
								"hidden", false).and().eq("receiver_id", userId).countOf());
					}
				}
			}

			// Final order is newest first, mixing direct and group threads by the time of their
			// latest message.
			Collections.sort(threads, new Comparator<PrivateMessage>() {
				@Override
				public int compare(PrivateMessage lhs, PrivateMessage rhs) {
					return rhs.created_at.compareTo(lhs.created_at);
				}
			});

			// Each thread's latest message becomes one list item, in the sorted order.
			for (PrivateMessage msg : threads) {
				item = new PrivateMessageItem();
				item.message = msg;
				all.add(item);
			}
		} catch (Exception ex) {
			// Any failure reports the error and returns an empty list, since items are added only
			// after all threads are built; ids queued before the failure still start a sync.
			ex.printStackTrace();
			App.reportError(MessageListLoader.class.getName(), ex, "Exception fetching messages list");
		}

		if (newPhysicianGroupIds.size() > 0 || newPhysicianIds.size() > 0 || newPatientIds.size() > 0) {
			// The old task is cancelled with interruption, and its completion broadcast is
			// suppressed.
			if (null != syncTask) syncTask.cancel(true);
			syncTask = new SyncTask();
			syncTask.execute(newPhysicianIds, newPhysicianGroupIds, newPatientIds);
		}
		return all;
	}

	@Override
	protected void onStartLoading() {
		// takeContentChanged also clears the pending-change flag, so one change triggers one
		// reload; otherwise the cached list is redelivered without querying.
		if (takeContentChanged() || null == messages) {
			forceLoad();
		} else {
			deliverResult(messages);
		}
	}
}
