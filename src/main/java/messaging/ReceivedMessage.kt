/*
 * Wraps the Intent that carried a received message.
 */
package messaging

import android.content.Intent

class ReceivedMessage(@JvmField val intent: Intent)
