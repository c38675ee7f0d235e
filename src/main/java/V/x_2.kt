/*
 * An empty Activity; the tests build it to report full drawing.
 */
package V

import android.app.Activity

class x_2 : Activity()
