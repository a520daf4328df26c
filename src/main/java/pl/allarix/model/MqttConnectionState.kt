/*
 * Connection states of the MQTT link: connecting, online or offline.
 */
package pl.allarix.model

enum class MqttConnectionState { CONNECTING, ONLINE, OFFLINE }
