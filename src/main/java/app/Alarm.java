/*
 * Models alarms that repeat either on chosen weekdays or on chosen days of chosen months, and
 * keeps them as an ordered list saved in a FileStore and shared between processes by broadcast.
 * Each subclass writes itself through writeFields. Alarm.read picks the subclass from the leading
 * options int, so one record format serves file storage, Parcels and broadcast extras. AlarmList
 * is the editable singleton that saves and broadcasts the whole list. NotifyingAlarms receives
 * those broadcasts, asks every alarm for its minutes until the next occurrence, and keeps one
 * AlarmScheduler set to the earliest one.
 */
package app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.landetro.xedge.R;

import app.util.AlarmScheduler;
import app.util.AppConstants;
import app.util.DataStream;
import app.util.DateUtil;
import app.util.FileStore;
import app.util.ParcelStream;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import static app.util.DebugLog.logThrowable;

public abstract class Alarm implements AppConstants, Parcelable
{
	private static final String PREFS_NAME = AppConstants.PREFS_PREFIX + "alarms";
	
	public boolean enabled;
	public Action ringtone;
	public String label;
	public int hour;
	public int minute;
	
	
	/**
	 * Writes the options int first (bit 0 is enabled, bit 1 is set only by DateAlarm), then the
	 * subclass fields in exactly the order its private stream constructor reads them; changing one
	 * side alone breaks read for stored and parcelled data.
	 */
	protected abstract void writeFields(DataStream out);
	
	
	/**
	 * Pads both fields to two digits without locale formatting, so hour 7 and minute 5 give
	 * "07:05", while 13:30 stays "13:30".
	 */
	public String formatTime()
	{
		final StringBuilder time = new StringBuilder();
		
		time.append((this.hour < 10)? "0"+this.hour : this.hour);
		time.append((this.minute < 10)? ":0"+this.minute : ":"+this.minute);
		
		return time.toString();
	}


	/**
	 * Returns the minutes from the given point to the next occurrence, 0 when it falls on that
	 * very minute, or 0xFFFFFFF when the alarm is disabled or has no occurrence; NotifyingAlarms
	 * takes the minimum of these values.
	 */
	protected abstract int minutesUntil(DateUtil.TimePoint time);

	/**
	 * Lets scheduleFrom keep a scheduler set for an alarm that minutesUntil reports as having no
	 * occurrence.
	 */
	protected abstract boolean isOneTime();
	
	
	/**
	 * Falls back to the zero-padded time when the label is null or empty.
	 */
	public CharSequence displayText()
	{
		final String label = this.label;
		return ((label != null) && (label.length() > 0))? label : this.formatTime();
	}
	
	
	/**
	 * Consumes the options int that writeFields put first: bit 0 gives enabled and bit 1 selects
	 * DateAlarm over WeekAlarm. The chosen private constructor then reads the rest of the record.
	 */
	static Alarm read(DataStream in)
	{
		final int options = in.readInt();
		final boolean enabled = ((options & 0x01) != 0);
		
		return ((options & 0x02) == 0)? new WeekAlarm(enabled, in) : new DateAlarm(enabled, in);
	}
	
	
	@Override
	public int describeContents() { return 0; }
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Carries one alarm in the same record format as file storage, so CREATOR can rebuild it
		// with Alarm.read.
		final ParcelStream parcel = new ParcelStream(dest).asWriter();
		
		this.writeFields(parcel);
		parcel.close();
	}
	
	
	public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>()
	{
		@Override
		public Alarm createFromParcel(Parcel src)
		{
			final ParcelStream parcel = new ParcelStream(src);
			final Alarm alarm;
			
			parcel.isReadable();
			alarm = Alarm.read(parcel);
			parcel.release();
			
			return alarm;
		}
		
		@Override
		public Alarm[] newArray(int size)
		{ return new Alarm[size]; }
	};
	
	
	// PUBLIC CLASSES
	

	public static class AlarmList extends AlarmListBase implements Parcelable
	{
		
		/**
		 * Created lazily by getInstance, which loads the stored alarms through the AlarmListBase
		 * constructor; reset drops it, so the next getInstance reads storage again.
		 */
		private static AlarmList instance = null;


		private AlarmList() { }

		private AlarmList(ArrayList<Alarm> alarms)
		{
			super(alarms);
		}

		public static AlarmList getInstance()
		{
			synchronized(AlarmList.class)
			{
				if(instance == null) instance = new AlarmList();

				return instance;
			}
		}

		public static void reset()
		{
			synchronized(AlarmList.class) { instance = null; }
		}


		@Override
		public int describeContents() { return 0; }
		
		
		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			final ParcelStream parcel = new ParcelStream(dest).asWriter();
			
			// The count goes first so that createFromParcel knows how many records Alarm.read must
			// consume.
			parcel.writeInt(this.alarms.size());
			
			for(Alarm a : this.alarms) a.writeFields(parcel);
			
			parcel.close();
		}
		
		
		public static final Creator<AlarmList> CREATOR = new Creator<AlarmList>()
		{
			@Override
			public AlarmList createFromParcel(Parcel src)
			{
				ParcelStream parcel = new ParcelStream(src);
				final int num;
				ArrayList<Alarm> alarms;
				
				parcel.release();
				num = parcel.readInt();
				
				alarms = new ArrayList<Alarm>(num);
				
				for(int i=0; i<num; i++)
					alarms.add(Alarm.read(parcel));
				
				parcel.release();
				
				return new AlarmList(alarms);
			}
			
			@Override
			public AlarmList[] newArray(int size)
			{ return new AlarmList[size]; }
		};


		public void add(Alarm alarm) { this.alarms.add(alarm); }

		public Alarm get(int pos) { return this.alarms.get(pos); }

		/**
		 * Removes the element, then reinserts it one place later, so pos must be below size()-1;
		 * at the last position the insert index exceeds the size and throws
		 * IndexOutOfBoundsException.
		 */
		public void moveDown(int pos) { this.alarms.add(pos+1, this.alarms.remove(pos)); }

		/**
		 * pos must be at least 1; at 0 the insert index -1 throws IndexOutOfBoundsException.
		 */
		public void moveUp(int pos) { this.alarms.add(pos-1, this.alarms.remove(pos)); }

		public void removeAt(int pos) { this.alarms.remove(pos); }

		/**
		 * Saves first and broadcasts second. Each alarm becomes one FileStore record, then the
		 * whole list travels as the "data" extra, which AlarmListBase.handleBroadcast installs in
		 * every registered receiver, NotifyingAlarms included.
		 */
		public void broadcastAll(Context context)
		{
			final FileStore prefs = this.prefs;
			
			prefs.allocate();
			
			for(Alarm a : this.alarms)
			{
				a.writeFields(prefs);
				prefs.endRecord();
			}
			
			prefs.flush();
			
			{
				final Intent intent = new Intent();
				intent.putParcelableArrayListExtra("data", this.alarms);
				this.broadcast(context, intent);
			}
		}

		public int size()
		{ return this.alarms.size(); }
	}
	
	
	/**
	 * Keeps one AlarmScheduler pointed at the earliest upcoming alarm. It recomputes on register,
	 * on reload and on list broadcasts. Each time the scheduler fires, it reports the due alarms
	 * to the AlarmListener and schedules the next one.
	 */
	public static class NotifyingAlarms extends AlarmListBase implements AlarmScheduler.AlarmCallback
	{
		private Context context = null;
		private Handler handler = null;
		private BroadcastReceiver receiver2 = null;
		private String nextPrefix = null;
		private String noAlarmText = null;
		private AlarmListener listener = null;
		/**
		 * Null until a first time is scheduled, and again after cancelAlarm; showNextAlarm
		 * compares against its scheduled time to avoid setting the same time twice.
		 */
		private AlarmScheduler pendingAlarm = null;
		
		
		/**
		 * Resolves the toast texts once from the app package's resources and falls back to English
		 * literals if that lookup throws; a non-null nextPrefix marks them as loaded.
		 */
		private void loadLabels()
		{
			if(this.nextPrefix == null)
			{
				try
				{
					final Context res = this.context.createPackageContext(AppConstants.PACKAGE_NAME,
							Context.CONTEXT_IGNORE_SECURITY);
					
					this.nextPrefix = res.getString(R.string.next_alarm) + ": ";
					this.noAlarmText = res.getString(R.string.no_alarm);
				}
				catch(Throwable e)
				{
					logThrowable(e);
					
					this.nextPrefix = "Next alarm: ";
					this.noAlarmText = "No alarm.";
				}
			}
		}
		
		
		private void notifyNearby(final DateUtil.TimePoint point, final int tolerance)
		{
			final AlarmListener listener = this.listener;
			
			if(listener == null) return;
			
			// Only a lateness of 0 to 20 minutes reports anything. An alarm is due when its next
			// occurrence, measured from the fired time, falls within that lateness. Fired for
			// 07:00 and handled at 07:03 gives tolerance 3, so alarms 0 to 3 minutes after 07:00
			// call onAlarmDue with their ringtone.
			if((tolerance >= 0) && (tolerance <= 20)) for(Alarm a : this.alarms)
				if(a.minutesUntil(point) <= tolerance) listener.onAlarmDue(a.ringtone);
		}
		
		
		private void scheduleNext(long alarmTime)
		{
			// Rounds the clock down to a whole minute, so handling at 07:03:40 counts as 07:03:00
			// and lateness is measured in whole minutes.
			final long now = System.currentTimeMillis()/(60*1000)*(60*1000);
			
			this.notifyNearby(new DateUtil.TimePoint(alarmTime), (int)((now - alarmTime)/(60*1000)));
			// Searches from the next minute so that the alarm which just fired is not found again
			// at distance 0.
			this.scheduleFrom(new DateUtil.TimePoint(now + (60*1000)), false);
		}
		
		
		private void showNextAlarm(long time, boolean show)
		{
			final AlarmScheduler pending;
			final String text;
			
			this.loadLabels();
			text = this.formatTime(time);
			pending = this.pendingAlarm;
			
			// A scheduler already set for this exact time is left alone and only the toast is
			// shown; otherwise the scheduler is created on first use and moved to the new time.
			if(((pending != null)? pending.getScheduledTime() : 0L) == time)
			{
				if(show) Toast.makeText(this.context, this.nextPrefix + text, Toast.LENGTH_SHORT).show();
			}
			else
			{
				if(pending == null)
				{
					this.pendingAlarm = AlarmScheduler.create(this.context, this.handler, this, 0);
				}
				
				this.pendingAlarm.schedule(time);
				if(show) Toast.makeText(this.context, this.nextPrefix + text, Toast.LENGTH_SHORT).show();
			}
		}
		
		
		private String formatTime(long time)
		{
			final DateFormat fmt = DateFormat.getDateTimeInstance();
			
			return fmt.format(new Date(time));
		}
		
		
		private void cancelAlarm(boolean show)
		{
			// Acts, and toasts, only when a scheduler exists, so repeated calls with no alarms
			// stay silent.
			if(this.pendingAlarm != null)
			{
				this.pendingAlarm.cancel();
				this.pendingAlarm = null;
				
				if(show)
				{
					this.loadLabels();
					Toast.makeText(this.context, this.noAlarmText, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		
		private void scheduleFrom(final DateUtil.TimePoint point, final boolean show)
		{
			// 0xFFFFFFF is the same no-occurrence value that minutesUntil returns, so timeout
			// keeps it only when no alarm has a next time. With a point of 10:16 and alarms 15 and
			// 200 minutes away, the scheduler is set to 10:31.
			int timeout = 0xFFFFFFF;
			
			for(Alarm a : this.alarms)
			{
				final int t = a.minutesUntil(point);
				
				if(t < timeout) timeout = t;
			}
			
			if(timeout != 0xFFFFFFF)
				this.showNextAlarm(point.millis + timeout*(60*1000L), show);
			else
			{
				// With no occurrence found, the first alarm whose isOneTime holds still keeps a
				// scheduler, set to its hour and minute after DateUtil.findNextLeapDay(); if no
				// alarm qualifies, any pending scheduler is cancelled.
				for(Alarm a : this.alarms)
				{
					if(a.isOneTime())
					{
						final long dayTime = a.hour*60L + a.minute;
						this.showNextAlarm(DateUtil.findNextLeapDay() + dayTime*(60*1000L), show);
						return;
					}
				}
				
				this.cancelAlarm(show);
			}
		}
		
		
		/**
		 * Called by the AlarmScheduler created in showNextAlarm, with the time it was set for.
		 */
		@Override
		public void onAlarmFired(AlarmScheduler alarm, long time)
		{ this.scheduleNext(time); }
		
		
		@Override
		protected void handleBroadcast(Intent intent)
		{
			// Keeps the old reference because super.handleBroadcast replaces the field only when
			// the intent carries a list; an unchanged reference means there is nothing to
			// reschedule.
			final ArrayList<Alarm> alarms = this.alarms;
			
			super.handleBroadcast(intent);
			
			if(alarms != this.alarms) this.refresh(true);
		}
		
		
		@Override
		public void register(Context context, Handler handler)
		{
			// context and handler are set before super.register and refresh, because refresh does
			// nothing while context is null.
			this.context = context;
			this.handler = handler;
			super.register(context, handler);
			this.refresh(false);
		}


		@Override
		public void reload()
		{
			// The AlarmListBase constructor also calls this override. At that point context is
			// still null, so refresh returns without scheduling until register is called.
			super.reload();
			this.refresh(true);
		}
		
		
		public void setListener(AlarmListener listener) { this.listener = listener; }
		
		
		public void refresh(final boolean show)
		{
			if(this.context != null)
			{
				try
				{
					// Integer division drops the seconds and then one minute is added, so 10:15:42
					// becomes a search point of 10:16:00 and the minute already in progress is
					// never scheduled.
					long now = System.currentTimeMillis()/(60*1000);
					
					now = now*(60*1000) + (60*1000);
					this.scheduleFrom(new DateUtil.TimePoint(now), show);
				}
				catch(Throwable e) { logThrowable(e); }
			}
		}
		
		
		public interface AlarmListener
		{ void onAlarmDue(Action action); }
	}
	
	
	public static class WeekAlarm extends Alarm
	{
		/**
		 * Bit n enables the weekday whose TimePoint.dayOfWeek is n. Only the low seven bits are
		 * examined, and the default 0x7F sets all seven.
		 */
		public int weekMask;
		
		
		/**
		 * The options int is 0 or 1, followed by week mask, hour, minute, ringtone and the
		 * Uri.encode'd label, which matches the private constructor once read has taken the
		 * options.
		 */
		protected void writeFields(DataStream out)
		{ out.writeInt(this.enabled? 1 : 0).writeInt(this.weekMask)
			.writeInt(this.hour).writeInt(this.minute).writeAction(this.ringtone)
			.writeString(Uri.encode(this.label)); }


		protected boolean isOneTime() { return false; }


		protected int minutesUntil(DateUtil.TimePoint time)
		{
			if(this.enabled && (this.weekMask != 0))
			{
				final int alarmTime = this.hour*60 + this.minute;
				final int now = time.hour*60 + time.minute;
				// When today's alarm minute has passed, the scan starts tomorrow and runs one day
				// further, so today's weekday is checked again as the day a week ahead; an alarm
				// on the current minute gives 0.
				int start = (alarmTime >= now)? 0 : 1;
				final int end = (alarmTime >= now)? 7 : 8;
				
				for(; start < end; start++)
				{
					int j = time.dayOfWeek + start;
					
					if(j >= 7) j -= 7;
					
					// Example: dayOfWeek 2 at 08:00 with the alarm at 07:00 starts at offset 1,
					// checks weekday 3 first, and if its bit is set returns 1*1440 + 420 - 480 =
					// 1380.
					if((this.weekMask & (1 << j)) != 0)
						return start*24*60 + alarmTime - now;
				}
			}
			
			return 0xFFFFFFF;
		}


		public WeekAlarm()
		{
			final DateUtil date = new DateUtil();
			
			this.enabled = false;
			this.weekMask = 0x7F;
			this.hour = date.getHour();
			this.minute = date.getMinute();
			this.ringtone = Action.getNoneAction();
			this.label = null;
		}
		
		
		/**
		 * {week mask} {hour} {minute} {ringtone} {label}
		 */
		private WeekAlarm(boolean enabled, DataStream in)
		{
			this.enabled = enabled;
			this.weekMask = in.readInt();
			this.hour = in.readInt();
			this.minute = in.readInt();
			this.ringtone = in.readAction();
			this.label = Uri.decode(in.readString());
		}
		
		
		@Override
		public String toString()
		{
			return "AsWeek { enabled: " + this.enabled + ", " + Integer.toBinaryString(weekMask)
					+ ", " + this.hour + ":" + this.minute + ", " + this.ringtone + ", " + this.label + " }";
		}
	}
	
	
	public static class DateAlarm extends Alarm
	{
		/**
		 * Bit n of monthMask selects the month whose TimePoint.month is n. Bit n of dayMask
		 * selects the day whose dayOfMonth is n, and the top bit adds each month's last day.
		 */
		public int monthMask;
		public int dayMask;
		
		
		/**
		 * Same layout as WeekAlarm, except that the options int always has bit 1 set and the month
		 * and day masks take the place of the week mask.
		 */
		protected void writeFields(DataStream out)
		{ out.writeInt((this.enabled? 1 : 0) | 2).writeInt(this.monthMask).writeInt(this.dayMask)
			.writeInt(this.hour).writeInt(this.minute).writeAction(this.ringtone)
			.writeString(Uri.encode(this.label)); }


		protected boolean isOneTime()
		{ return this.enabled && ((this.monthMask & 0x02) != 0) && ((this.dayMask & 0x10000000) != 0); }


		protected int minutesUntil(DateUtil.TimePoint time)
		{
			if(this.enabled && (this.monthMask != 0) && (this.dayMask != 0))
			{
				final int alarmTime = this.hour*60 + this.minute;
				final int now = time.hour*60 + time.minute;
				int j;
				int mask;
				int offset;
				// Searches the rest of the current month first, then up to twelve following
				// months, which ends at the same month one year later.
				final int days = DateUtil.daysInMonth(time.year, time.month);
				
				if((this.monthMask & (1 << time.month)) != 0)
				{
					// For a 30-day month the top bit adds bit 29, the month's last day.
					final int dayMask = ((this.dayMask & 0x80000000) != 0)? this.dayMask | (1 << (days-1)) : this.dayMask;

					// Starts tomorrow when today's alarm minute has passed, otherwise today.
					for(j = time.dayOfMonth + ((alarmTime < now)? 1 : 0); j < days; j++)
					{
						if(((1 << j) & dayMask) != 0)
							return (j - time.dayOfMonth)*24*60 + alarmTime - now;
					}
				}
				
				j = time.year;
				// offset holds the minutes from the first day of the current month to the first
				// day of the month being checked, so offset plus (k - dayOfMonth) days is measured
				// from today.
				offset = days*24*60;
				
				for(int i=1; i<13; i++)
				{
					int month = time.month + i;
					
					if(month >= 12)
					{
						month -= 12;
						// Months after the wrap belong to the next year, so daysInMonth gets the
						// right year.
						j = time.year + 1;
					}
					
					final int len = DateUtil.daysInMonth(j, month);
					mask = ((this.dayMask & 0x80000000) != 0)? this.dayMask | (1 << (len-1)) : this.dayMask;
					
					if((this.monthMask & (1 << month)) != 0)
					{
						for(int k=0; k<len; k++)
						{
							// Example: in a 30-day month, with dayOfMonth 28, the time 08:00 and a
							// 07:00 alarm on day 0 of next month, the result is 30*1440 + (0 -
							// 28)*1440 + 420 - 480 = 2820 minutes.
							if(((1 << k) & mask) != 0)
								return offset + (k - time.dayOfMonth)*24*60 + alarmTime - now;
						}
					}
					
					offset += len*24*60;
				}
			}
			
			return 0xFFFFFFF;
		}


		public DateAlarm()
		{
			final DateUtil date = new DateUtil();
			
			this.enabled = false;
			this.monthMask = 0;
			this.dayMask = 0;
			this.hour = date.getHour();
			this.minute = date.getMinute();
			this.ringtone = Action.getNoneAction();
			this.label = null;
		}
		
		
		/**
		 * {month mask} {day mask} {hour} {minute} {ringtone} {label}
		 */
		private DateAlarm(boolean enabled, DataStream in)
		{
			this.enabled = enabled;
			this.monthMask = in.readInt();
			this.dayMask = in.readInt();
			this.hour = in.readInt();
			this.minute = in.readInt();
			this.ringtone = in.readAction();
			this.label = Uri.decode(in.readString());
		}
		
		
		@Override
		public String toString()
		{
			return "AsDate { enabled: " + this.enabled + ", " + Integer.toBinaryString(monthMask)
					+ ", " + Integer.toBinaryString(dayMask) + ", " + this.hour + ":" + this.minute
					+ ", " + ringtone + ", " + this.label + " }";
		}
	}


	/**
	 * Holds the list shared by AlarmList and NotifyingAlarms. The no-argument constructor loads it
	 * from the FileStore named by PREFS_NAME, and every instance swaps in the list carried by an
	 * ALARMS_CHANGED broadcast.
	 */
	@SuppressWarnings("ConstantConditions")
	public static abstract class AlarmListBase extends BroadcastHub
	{
		private static final String ACTION = AppConstants.ACTION_PREFIX + "ALARMS_CHANGED";

		ArrayList<Alarm> alarms;
		protected final FileStore prefs = new FileStore(PREFS_NAME);


		AlarmListBase() { super(ACTION); this.reload(); }

		AlarmListBase(ArrayList<Alarm> alarms) { super(ACTION); this.alarms = alarms; }


		@Override
		protected void handleBroadcast(Intent intent)
		{
			// A broadcast without the "data" extra keeps the current list.
			final ArrayList<Alarm> list = intent.getParcelableArrayListExtra("data");

			if(list != null) this.alarms = list;
		}


		public void reload()
		{
			final FileStore prefs = this.prefs;

			// A fresh list is built on every call, so if a record fails to read, the alarms read
			// before it stay and the error is logged.
			this.alarms = new ArrayList<>();

			try
			{
				// Records are read back to back with Alarm.read until hasMore reports none,
				// matching the one-record-per-alarm layout that broadcastAll writes.
				if(prefs.load()) do this.alarms.add(Alarm.read(prefs)); while(prefs.hasMore());

				prefs.clear();
			}
			catch(Throwable e) { logThrowable(e); }
		}
	}
}
