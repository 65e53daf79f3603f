package com.amazon.adep.nimh.device.management.userInteraction.notification;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This class implements a data structure to store notification history.
 */
public final class NotificationHistory {
    Queue<NotificationInfo> infoQueue;
    public static final int SUMMARY_ID = 0;
    int limit = 0;

    public static class NotificationInfo {
        private String summaryText;

        public NotificationInfo(String summaryText) {
            this.summaryText = summaryText;
        }

        public String getSummaryText() {
            return summaryText;
        }
    }

    private static NotificationHistory notificationHistory;
    private NotificationHistory() {
        // At most four entries are retained; the oldest are evicted first.
        limit = 4;
        infoQueue = new LinkedList<NotificationInfo>();
    }

    public static synchronized NotificationHistory getInstance() {
        if (notificationHistory == null) {
            // Lazily created under the class lock, so all callers share one instance.
            notificationHistory = new NotificationHistory();
        }

        return notificationHistory;
    }

    public synchronized boolean addHistory(NotificationInfo notificationInfo) {
        synchronized (infoQueue) {
            boolean retVal = infoQueue.add(notificationInfo);
            // Eviction runs only after a successful add, trimming the queue back to the limit.
            while(retVal && infoQueue.size() > limit) {
                infoQueue.remove();
            }

            return retVal;
        }
    }

    public String[] getNotificationInfo(int requestedNumber) {
        synchronized (infoQueue) {
            // The count is clamped to the stored size; a negative request makes the array
            // allocation throw.
            int idx = Math.min(requestedNumber, infoQueue.size());
            String[] notificationInfoMsg = new String[idx];

            // The newest entries come back, oldest first among them. Example: after adding A
            // through E the queue holds B to E, and a request for 2 returns D and E.
            NotificationInfo[] notificationInfos = infoQueue.toArray(new NotificationInfo[0]);
            for (int i = 0; i < idx; i++) {
                notificationInfoMsg[i] = notificationInfos[notificationInfos.length - idx + i].getSummaryText();
            }

            return notificationInfoMsg;
        }
    }
}
