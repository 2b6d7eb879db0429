/*
 * Stand-in for the Expo Modules API (expo-modules-core): the queue an AsyncFunction may run on.
 */
package expo.modules.kotlin.functions

enum class Queues { MAIN }
