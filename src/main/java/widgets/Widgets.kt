/*
 * View helpers for a guide dialog. One is a key listener that closes a dialog fragment on back.
 * The other is a leanback presenter that shows each program as a focusable text row starting with
 * its local start time.
 */
package widgets

import android.content.DialogInterface
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.leanback.widget.Presenter
import com.galdano.nextv.utils.timeZone
import epg.EpgProgram
import java.time.format.DateTimeFormatter
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toJavaZoneId

// The back key closes the fragment's dialog.
class BackKeyListener(private val fragment: DialogFragment) : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        // Other keys return false, so the dialog handles them as usual.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        // Both the down and the up of back are consumed, but only the up dismisses, so one press
        // closes the dialog once.
        if (event.action == KeyEvent.ACTION_UP) fragment.dismiss()
        return true
    }
}

// Shows a program's start time and title; a click hands the program to onClick.
class ProgramPresenter(private val onClick: (EpgProgram) -> Unit) : Presenter() {
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Focusable even in touch mode, so rows take D-pad focus and clicks.
     */
    override fun onCreateViewHolder(parent: ViewGroup) = ViewHolder(TextView(parent.context).apply {
        isFocusable = true
        isFocusableInTouchMode = true
    })

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) {
        val program = item as EpgProgram
        // Converted to the system zone on each bind: a start at 18:30 UTC shows as 20:30 in a
        // UTC+2 zone.
        val start = program.start.toJavaInstant().atZone(timeZone.toJavaZoneId())
        (viewHolder.view as TextView).text = "${timeFormatter.format(start)}  ${program.title}"
        viewHolder.view.setOnClickListener { onClick(program) }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        // Clears the listener so a recycled view no longer holds the old program.
        viewHolder.view.setOnClickListener(null)
    }
}
