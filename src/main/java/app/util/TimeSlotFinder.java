package app.util;

import app.contacts.RoomTable;
import app.contacts.TimeRange;
import app.contacts.WorkBlock;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public abstract class TimeSlotFinder {
    /**
     * Returns 30 minutes from startDate when there are no rooms. Otherwise it returns the first
     * room's current or next open slot on that day, or null once the day's open hours are over.
     * Only the first room counts. Its open hours must not be empty and are taken in list order.
     */
    public static TimeRange findNextSlot(Calendar startDate, List<RoomTable> rooms) {
        Date start = startDate.getTime();
        Date end = AppUtils.addDuration(start, 0, 30, 0);
        if (rooms == null || rooms.isEmpty()) {
            return createRange(start, end);
        } else {
            RoomTable room = rooms.get(0);
            WorkBlock firstBlock = room.getOpenHours().get(0);
            if (firstBlock.getStart().compareTo(start) > 0) { //if first timeslot of the day is in the future, return the slot
                // A non-positive block duration falls back to 30 minutes, here and in the loop.
                return createRange(firstBlock.getStart(), AppUtils.addDuration(firstBlock.getStart(), 0, firstBlock.getDuration() > 0 ? firstBlock.getDuration() : 30, 0));
            } else { //if first timeslot of the day is in the past find the open slot in the future
                int openSlots = room.getOpenHours().size();
                if (room.getOpenHours().get(openSlots - 1).getEnd().compareTo(start) <= 0) { //if last timeslot of the day is in the past
                    return null;
                } else { //if last timeslot of the day is in the future
                    for (int i = 0; i < openSlots; i++) { // find the slot where start time is in the past and end time in the future
                        WorkBlock slot = room.getOpenHours().get(i);
                        // Blocks on other days are skipped. If no branch matches, the 30 minutes
                        // from the original start are returned.
                        if (isSameDay(slot.getStart(), start)) {
                            int startPastResult = slot.getStart().compareTo(start);
                            int startFutureResult = slot.getStart().compareTo(end);
                            int endPastResult = slot.getEnd().compareTo(start);
                            int endFutureResult = slot.getEnd().compareTo(end);
                            int duration = slot.getDuration() > 0 ? slot.getDuration() : 30;
                            // Inside a block that covers the full 30 minutes, start and end are
                            // kept. E.g. a start of 10:00 in a 9:00-12:00 block returns
                            // 10:00-10:30.
                            if (startPastResult <= 0 && endFutureResult >= 0) { //startime in the past endtime in the future
                                break; //stop the loop right here
                            } else if (endPastResult <= 0 && i + 1 < openSlots
                                    && room.getOpenHours().get(i + 1).getStart().compareTo(start) <= 0) {
                                continue; //slot already over and the next one started too, check it
                            } else if (endPastResult <= 0 || startFutureResult < 0) {
                                //find the first slot after current time
                                if (i + 1 < openSlots) {
                                    // Also reached when a block has begun but ends before the 30
                                    // minutes run out, e.g. 9:45-10:15 at 10:00. The next block's
                                    // start is then used.
                                    start = room.getOpenHours().get(i + 1).getStart();
                                    end = AppUtils.addDuration(start, 0, duration, 0);
                                } else { //slot from today not found
                                    return null;
                                }
                                break;
                            } else if (startPastResult > 0 && endPastResult > 0) {
                                //find slot for constraint: start >(to move slot forward) current time and assign end with duration
                                start = slot.getStart();
                                end = AppUtils.addDuration(start, 0, duration, 0);
                                break;
                            }
                        }
                    }
                }
            }
        }
        return createRange(start, end);
    }

    private static TimeRange createRange(Date start, Date end) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(start);
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(end);
        return new TimeRange(-1, startDate, endDate);
    }

    /**
     * Compares calendar dates in the default time zone.
     */
    public static boolean isSameDay(Date dateA, Date dateB) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(dateA);
        cal2.setTime(dateB);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        return (sameYear && sameMonth && sameDay);
    }
}
