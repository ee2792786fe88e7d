/*
 * Names of the fields a crash report can hold: time and device, app and build identity, crash
 * location, stacks, logs and signal data.
 */
package com.qiniu.droid.qcrash;

public enum ReportField {
  crash_time, phone_brand, phone_model, os_platform, os_version, sdk_version,
  package_name, bundle_id, app_name, app_version, device_id, gl_version, crash_version, report_url,
  crash_type, exception_name, exception_location, so_name, build_id, java_stacktrace, native_stack, native_backtrace,
  logcat, dropbox, thread_name, signal, code, fault_addr
}
