// Stand-in for the annotations of Tauri's Android library, which no reachable registry serves.
package app.tauri.annotation

annotation class TauriPlugin

annotation class Command

annotation class InvokeArg
