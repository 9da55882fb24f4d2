/*
 * Starts a standalone controller on the directory given as the first argument, or "." without one.
 * Its Log prints each record that passes the level filter and, while remote logging is on, buffers
 * up to 1024 records for upload. The main thread waits until the log's finish is called and then
 * exits with the instance's exit status. A shutdown hook calls shutdown if the JVM is stopped
 * first.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;

import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;

public class Main {
	private static final int MAX_RECORDS = 1024;

	public static void main(String[] l_args) throws Exception {
		String path = (0 < l_args.length) ? l_args[0] : ".";
		final LinkedList<LogRecord> records = new LinkedList<>();
		final CountDownLatch finished = new CountDownLatch(1);
		Log log = new Log() {
			@Override
			public LinkedList<LogRecord> get_records() {
				synchronized(records) {
					// A copy is returned so callers can iterate outside the lock; null for an
					// empty buffer lets Data skip the logging block.
					return records.isEmpty() ? null : new LinkedList<>(records);
				}
			}

			@Override
			public void put_record(LogRecord l_record) {
				synchronized(records) {
					// The oldest record is dropped when the buffer is full, so it never holds more
					// than 1024.
					if(MAX_RECORDS <= records.size()) {
						records.removeFirst();
					}
					records.add(l_record);
				}
			}

			@Override
			public void set_informed(Collection<LogRecord> l_records) {
				synchronized(records) {
					// Only records that were sent are removed; records that arrived since stay.
					records.removeAll(l_records);
				}
			}

			@Override
			public void finish() {
				finished.countDown();
			}

			@Override
			public void log(ELogType l_type, String l_tag, Object l_record) {
				// A record is dropped when the configured level's id is below the minimum for its
				// type; DBG records need at least DEBUG.
				if(get_level().get_id() < get_min_level(l_type).get_id()) {
					return;
				}
				LogRecord record = new LogRecord(System.currentTimeMillis(), l_type, l_tag, l_record);
				System.out.println(record);
				if(get_remote_logging()) {
					put_record(record);
				}
			}
		};
		final c5277_instance inst = new c5277_instance(log, "c5277 " + path);
		inst.start(-1, new Config(inst, path), new Loader(path));
		Thread hook = new Thread() {
			@Override
			public void run() {
				inst.shutdown();
			}
		};
		Runtime.getRuntime().addShutdownHook(hook);
		finished.await();
		try {
			// Removing the hook throws IllegalStateException once JVM shutdown has begun; main
			// then returns instead of calling System.exit, which would block during shutdown.
			Runtime.getRuntime().removeShutdownHook(hook);
		} catch(IllegalStateException ex) {
			return;
		}
		System.exit(inst.get_exit_status());
	}

	private static ELogLevel get_min_level(ELogType l_type) {
		// PNC and ERR need ERROR, and any type not listed falls back to NORMAL.
		switch(l_type) {
			case PNC:
			case ERR:
				return ELogLevel.ERROR;
			case WRN:
				return ELogLevel.WARINIG;
			case DBG:
				return ELogLevel.DEBUG;
			default:
				return ELogLevel.NORMAL;
		}
	}
}
