/*
 * Collects one timer's active window, on and off durations, unit and weekdays, in ADD or EDIT mode
 * as chosen by the intent, and saves it through API().patchTimer. Each time value is held as a
 * Timer.Time in a TextView's tag, written by the set*Timer methods and read back by the get*Timer
 * methods, so those tags must be filled in onCreate before any getter runs. On save, getTimer
 * encodes the form into a string and isValidate checks it against the other timers in the intent's
 * map. The map with the new or replaced entry is then sent, and success returns RESULT_OK and
 * closes the activity. An end of 00:00:00 is read throughout as 24:00:00.
 */
package com.talrivo.smarttimer.app.Output

import android.app.Activity
import android.os.Bundle
import android.transition.TransitionManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.NumberPicker
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference
import com.talrivo.smarttimer.app.Utilities.Timer
import kotlinx.android.synthetic.main.activity_output_from.*
import java.io.Serializable

class OutputFromActivity : AppCompatActivity() {

  /**
   * Either "EDIT" or "ADD"; any other value leaves the title unset and makes Save do nothing.
   */
  private val mMode: String? by lazy { intent.getStringExtra("Mode") }
  /**
   * Map from keys such as "timer1" to lists of encoded timer strings, one list per output; it is
   * cast to HashMap<String, ArrayList<String>> on save.
   */
  private val mTimers: Serializable? by lazy { intent.getSerializableExtra("Timers") }
  /**
   * Declared non-null and read only by setupView, so it is used only in EDIT mode; being lazy, it
   * is never evaluated in ADD mode.
   */
  private val mTimer: String by lazy { intent.getStringExtra("Timer") }
  /**
   * Index of the edited entry within its output's list; passed to isOverlaps in EDIT mode and
   * replaced by null in ADD mode.
   */
  private val mPosition: Int by lazy { intent.getIntExtra("Position",0) }
  /**
   * Zero-based output index; the map key is built as "timer${mOutput + 1}", so output 0 uses
   * "timer1".
   */
  private val mOutput: Int by lazy { intent.getIntExtra("Output",0) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_output_from)

    // The spinner adapter must be set before setupView calls setSelection on it.
    setupSpinnerUnitOfTime()
    setSupportActionBar(toolbar)
    // Fills all four time tags with 00:00:00 so the getters never read an empty tag, whatever the
    // mode.
    setupNumberPicker()
    setupRadioGroupOpen()
    setupNavigation()
    setupButtonSave()
    setupButtonAll()
    setupButtonWork()
    setupButtonStart()
    setupButtonEnd()
    setupButtonOpen()
    setupButtonClose()
    // Only EDIT loads saved values; ADD keeps the zeroed times from setupNumberPicker and ticks
    // every day.
    when(mMode) {
      "EDIT" -> {
        toolbar.title = "Edit timer"
        setupView()
      }
      "ADD" -> {
        toolbar.title = "Add timer"
        // 00:00:00 for both start and end is read on save as the full day, 00:00:00 to 24:00:00.
        setStartTimer(Timer.Time(0,0,0))
        setEndTimer(Timer.Time(0,0,0))
        checkBox1.isChecked = true
        checkBox2.isChecked = true
        checkBox3.isChecked = true
        checkBox4.isChecked = true
        checkBox5.isChecked = true
        checkBox6.isChecked = true
        checkBox7.isChecked = true
      }
    }
  }

  private fun setupButtonSave() {
    buttonSave.setOnClickListener {

      when (mMode) {
        "EDIT" -> {
          // EDIT writes into the list held by the intent's map itself, not a copy, and only after
          // validation passes.
          var timers = mTimers as HashMap<String, ArrayList<String>>
          val timer = getTimer()
          if (isValidate(timers, timer, mPosition)) {
            val list = timers["timer${mOutput + 1}"]
            // Replaces the entry at mPosition in place, so the list keeps its length and order.
            list!![mPosition] = timer!!
            patchTimer(timers)
          }
        }
        "ADD" -> {
          var timers = mTimers as HashMap<String, ArrayList<String>>
          val timer = getTimer()
          if (isValidate(timers, timer, null)) {
            // ADD appends the new entry to the end of a copy of the output's list, while EDIT
            // overwrites the entry at mPosition. A failed save leaves the intent's list as it was.
            val list = ArrayList(timers["timer${mOutput + 1}"]!!)
                    list.add(timer!!)
            patchTimer(HashMap(timers).apply { put("timer${mOutput + 1}", list) })
          }
        }
      }
    }
  }

  /**
   * Builds the encoded timer string from the current form; the end is widened from 00:00:00 to
   * 24:00:00 first so that duration arithmetic covers the whole day.
   */
  private fun getTimer(): String?{
    val start = (getStartTimer())
    val endTimer = (getEndTimer())
    val end =   if (endTimer.hour == 0 && endTimer.min == 0 && endTimer.sec == 0) Timer.Time(24,0,0) else getEndTimer()
    val open = getOpenTimer()
    val close = getCloseTimer()

    val toEncode: Timer.TimerForEncode
    // Custom mode takes the spinner position and the chosen on and off times. Otherwise the unit
    // is fixed at 1, on spans the whole active range and off is zero, so for 09:00:00 to 18:00:00
    // on becomes the 9-hour difference formatted back into a Time.
    when(radioButtonCustom.isChecked) {
      true -> {
        toEncode = Timer.TimerForEncode(Timer.Time(start.hour,start.min,start.sec),
                Timer.Time(end.hour,end.min,end.sec),
                spinnerUnitOfTime.selectedItemPosition,
                Timer.Time(open.hour,open.min,open.sec),
                Timer.Time(close.hour,close.min,close.sec),
                Timer.Day().apply {
                  su = checkBox1.isChecked
                  mo = checkBox2.isChecked
                  tu = checkBox3.isChecked
                  we = checkBox4.isChecked
                  th = checkBox5.isChecked
                  fr = checkBox6.isChecked
                  sa = checkBox7.isChecked
                })
      }
      false -> {
        toEncode = Timer.TimerForEncode(Timer.Time(start.hour,start.min,start.sec),
                Timer.Time(end.hour,end.min,end.sec),
                1,
                Timer().formatTime<Timer.Time>(Timer().timeToSecond(end) - Timer().timeToSecond(start)),
                Timer.Time(0,0,0),
                Timer.Day().apply {
                  su = checkBox1.isChecked
                  mo = checkBox2.isChecked
                  tu = checkBox3.isChecked
                  we = checkBox4.isChecked
                  th = checkBox5.isChecked
                  fr = checkBox6.isChecked
                  sa = checkBox7.isChecked
                })
      }
    }
    // The result is nullable; the save paths force it to non-null with !!.
    return Timer().encodeTimer(toEncode)
  }

  /**
   * Sends the whole map, not just the one timer, together with the value stored in
   * SharedPreference.
   */
  private fun patchTimer(timers: HashMap<String,ArrayList<String>>) {
    // Four callbacks are passed in order: by their bodies they hide the form and show progress,
    // finish with RESULT_OK, show an error through Dialog, and restore the form. Exceptions thrown
    // inside the last three are caught and dropped.
    API().patchTimer(SharedPreference(this).get()!!,
            timers,
            {
              constraintLayout.visibility = View.GONE
              progressBar.visibility = View.VISIBLE
            },
            {
              try {
                // RESULT_OK lets the calling screen tell a completed save from a back press.
                setResult(Activity.RESULT_OK);
                finish()
              }catch (e: Exception) {

              }

            },
            {
              try {
                // it is the error value handed over by the API callback.
                Dialog(this).onErrorAction(it)
              }catch (e: Exception) {

              }

            },
            {
              try {
                constraintLayout.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
              }catch (e: Exception) {

              }

            })
  }

  /**
   * Runs the checks in order and stops at the first failure, showing a dialog and returning false.
   * The checks are start before end, at least one day ticked, no overlap with other timers, on
   * plus off fitting in the range, and in custom mode a non-zero on or off.
   */
  private fun isValidate(timers: HashMap<String,ArrayList<String>>,timer: String?,position: Int?): Boolean {
    val start = (getStartTimer())
    val endTimer = (getEndTimer())
    // As in getTimer, an end of 00:00:00 is read as 24:00:00, the end of the day.
    val end =   if (endTimer.hour == 0 && endTimer.min == 0 && endTimer.sec == 0
    ) Timer.Time(24,0,0) else getEndTimer()
    // In All mode open and close are derived just as getTimer derives them, so the range check
    // compares the range with itself and passes, since only a strictly greater sum fails.
    val open  =   when(radioButtonAll.isChecked) {
      true -> {
        Timer().formatTime<Timer.Time>(Timer().timeToSecond(end) - Timer().timeToSecond(start))
      }
      false -> {
        getOpenTimer()
      }
    }
    val close =   when(radioButtonAll.isChecked) {
      true -> {
        Timer.Time(0,0,0)
      }
      false -> {
        getCloseTimer()
      }
    }
    // Uses the widened end, so a 22:00:00 start with a 00:00:00 end passes as 22:00:00 to
    // 24:00:00, while equal start and end fail.
    if (Timer().timeToSecond(Timer.Time(start.hour,start.min,start.sec))  >= Timer().timeToSecond(Timer.Time(end.hour,end.min,end.sec))){
      MaterialDialog(this)
              .title(text = "Validate")
              .message(text = "End time should be greater than start time")
              .positiveButton(text ="Ok")
              .show()
      return false
    }
    // checkBox1 to checkBox7 map to su through sa, as getTimer and setupView show.
    if ((!checkBox1.isChecked && !checkBox2.isChecked && !checkBox3.isChecked && !checkBox4.isChecked
                    && !checkBox5.isChecked && !checkBox6.isChecked && !checkBox7.isChecked)) {
      MaterialDialog(this)
              .title(text = "Validate")
              .message(text = "You should select a day")
              .positiveButton(text ="Ok")
              .show()
      return false
    }
    // The encoded new timer is compared with the map's timers; position is mPosition in EDIT and
    // null in ADD, alongside the output index.
    if(Timer().isOverlaps(timer!!, timers, position,mOutput)!!) {
      MaterialDialog(this)
              .title(text = "Validate")
              .message(text = "this timer has overlaps other timers")
              .positiveButton(text ="Ok")
              .show()
      return false
    } else if((Timer().timeToSecond(open) + Timer().timeToSecond(close)) > (Timer().timeToSecond(end) - Timer().timeToSecond(start))) {
      MaterialDialog(this)
              .title(text = "Validate")
              .message(text = "On time and off time durations greater than active times range")
              .positiveButton(text ="Ok")
              .show()
      return false
    } else if (Timer().timeToSecond(open) == 0 && Timer().timeToSecond(close) == 0
            && radioButtonCustom.isChecked) {
      MaterialDialog(this)
              .title(text = "Validate")
              .message(text = "You should specify on time and off time")
              .positiveButton(text ="Ok")
              .show()
      return false
    }


    return true
  }

  /**
   * Despite the name, this only seeds the four time tags and labels with 00:00:00.
   */
  private fun setupNumberPicker() {
    setStartTimer(Timer.Time(0,0,0))
    setEndTimer(Timer.Time(0,0,0))
    setOpenTimer(Timer.Time(0,0,0))
    setCloseTimer(Timer.Time(0,0,0))
  }

  /**
   * The spinner's selected position is stored as the timer's unit value and restored from
   * beginType in setupView.
   */
  private fun setupSpinnerUnitOfTime() {
    ArrayAdapter.createFromResource(this, R.array.unit_array,
            android.R.layout.simple_spinner_item)
            .also { adapter ->
              // Specify the layout to use when the list of choices appears
              adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

              // Apply the adapter to the spinner
              spinnerUnitOfTime.adapter = adapter
            }
  }

  /**
   * Shows the custom on, off and unit section only when Custom is selected; setupView's radio
   * changes trigger this too.
   */
  private fun setupRadioGroupOpen() {
    radioGroupOpen.setOnCheckedChangeListener { group, checkedId ->
      when(checkedId) {
        R.id.radioButtonAll -> {
          // Animates the visibility change of the custom section.
          TransitionManager.beginDelayedTransition(constraintLayoutCustom)
          constraintLayoutCustom.visibility = View.GONE
        }
        R.id.radioButtonCustom -> {
          TransitionManager.beginDelayedTransition(constraintLayoutCustom)
          constraintLayoutCustom.visibility = View.VISIBLE
        }
      }
    }
  }

  /**
   * Fills the form from the encoded mTimer string; the pickers' defaults from setupNumberPicker
   * remain for any field not set here.
   */
  private fun setupView(){
    val rawTimer = Timer().decodeTimer(this.mTimer)
    val time = Timer().parseTime<Timer.Time>(rawTimer.startTime)
    val end = Timer().parseTime<Timer.Time>(rawTimer.endTime)
    val day = Timer().parseDay<Timer.Day>(rawTimer.day)
    // Treats the timer as All when the raw on value, read as an integer, equals the raw end minus
    // start, or when on and off are both zero.
    val radioButtonAll = Integer.parseInt(rawTimer.on) == (Integer.parseInt(rawTimer.endTime) - Integer.parseInt(rawTimer.startTime))
            || (Integer.parseInt(rawTimer.on) == 0 && Integer.parseInt(rawTimer.off) == 0)

    // Parsed before the branch but used only in custom mode, where it becomes the spinner
    // position.
    val time_unit = Integer.parseInt(rawTimer.beginType)
    val on = Timer().parseTime<Timer.Time>(rawTimer.on)
    val off = Timer().parseTime<Timer.Time>(rawTimer.off)

    setStartTimer(Timer.Time(time.hour ?: 0,time.min ?: 0,time.sec ?: 0))

    // 24:00:00 is shown as 00:00:00
    if (end.hour == 24 && end.min == 0  && end.sec == 0)
      setEndTimer(Timer.Time(0,0,0))
    else
      setEndTimer(Timer.Time(end.hour ?: 0,end.min ?: 0,end.sec ?: 0))

    checkBox1.isChecked = day.su
    checkBox2.isChecked = day.mo
    checkBox3.isChecked = day.tu
    checkBox4.isChecked = day.we
    checkBox5.isChecked = day.th
    checkBox6.isChecked = day.fr
    checkBox7.isChecked = day.sa

    // In All mode the spinner and on and off times stay at their defaults, since getTimer derives
    // them again on save.
    when(radioButtonAll) {
      true -> {
        // Checking the All button fires the radio group listener, which hides the custom section.
        this.radioButtonAll.isChecked = radioButtonAll
      }
      false -> {
        this.radioButtonCustom.isChecked = true
        spinnerUnitOfTime.setSelection(time_unit)
        setOpenTimer(Timer.Time(on.hour ?: 0,on.min ?: 0,on.sec ?: 0))
        setCloseTimer(Timer.Time(off.hour ?: 0,off.min ?: 0,off.sec ?: 0))
      }
    }
  }

  /**
   * The toolbar's navigation icon behaves like the system back action, leaving without a result.
   */
  private fun setupNavigation() {
    toolbar.setNavigationOnClickListener {
      onBackPressed()
    }
  }

  /**
   * Presets the whole day: a 00:00:00 end is read as 24:00:00 on save.
   */
  private fun setupButtonAll() {
    buttonAll.setOnClickListener {
      setStartTimer(Timer.Time(0,0,0))
      setEndTimer(Timer.Time(0,0,0))
    }
  }

  /**
   * Presets a 09:00:00 to 18:00:00 active window.
   */
  private fun setupButtonWork() {
    buttonWork.setOnClickListener {
      setStartTimer(Timer.Time(9,0,0))
      setEndTimer(Timer.Time(18,0,0))
    }
  }

  /**
   * Tapping the open row shows a picker dialog preloaded with the current open time; Submit writes
   * it back through setOpenTimer.
   */
  private fun setupButtonOpen() {
    this.constraintLayoutOpen.setOnClickListener {
      val dialog = MaterialDialog(this)
              dialog
                      .title(text = "Open durations")
                      .message(text = "Open(HH:mm:ss)")
                      .positiveButton(text ="Submit") {
                          val  hr = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerHr)
                          val  min = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerMin)
                          val  sec = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerSec)
                         // Hour 24 forces minutes and seconds to zero, so the largest value is
                         // 24:00:00.
                         if (hr!!.value == 24) {
                                 setOpenTimer(Timer.Time(hr.value, 0,0))
                         } else {
                                 setOpenTimer(Timer.Time(hr.value, min.value,sec.value))
                         }
                      }
                      .negativeButton(text ="Cancel")
                      .customView(R.layout.view_dialog_timer)
              // The custom view is inflated by customView above, so the pickers can be ranged and
              // prefilled before show.
              val customView = dialog.getCustomView()
              val time = getOpenTimer()
              val  hr = customView.findViewById<NumberPicker>(R.id.numberPickerHr)
              val  min = customView.findViewById<NumberPicker>(R.id.numberPickerMin)
              val  sec = customView.findViewById<NumberPicker>(R.id.numberPickerSec)
              hr?.minValue = 0
              // Open and close hours allow 24, while start and end hours stop at 23.
              hr?.maxValue = 24
              min?.minValue = 0
              min?.maxValue = 59
              sec?.minValue = 0
              sec?.maxValue = 59
              hr?.value = time.hour!!
              min?.value = time.min!!
              sec?.value = time.sec!!
              dialog.show()
      }
  }

  /**
   * Same picker flow as the open row, but reading and writing the close time.
   */
  private fun setupButtonClose() {
  this.constraintLayoutClose.setOnClickListener {
    val dialog = MaterialDialog(this)
            dialog
                    .title(text = "Open durations")
                    .message(text = "Close(HH:mm:ss)")
                    .positiveButton(text ="Submit") {
                        val  hr = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerHr)
                        val  min = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerMin)
                        val  sec = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerSec)
                       if (hr!!.value == 24) {
                        setCloseTimer(Timer.Time(hr.value, 0,0))
                       } else {
                        setCloseTimer(Timer.Time(hr.value, min.value,sec.value))
                       }
                    }
                    .negativeButton(text ="Cancel")
                    .customView(R.layout.view_dialog_timer)
            val customView = dialog.getCustomView()
            val time = getCloseTimer()
            val  hr = customView.findViewById<NumberPicker>(R.id.numberPickerHr)
            val  min = customView.findViewById<NumberPicker>(R.id.numberPickerMin)
            val  sec = customView.findViewById<NumberPicker>(R.id.numberPickerSec)
            hr?.minValue = 0
            // Like the open picker, 24 is allowed and the Submit handler then zeroes minutes and
            // seconds.
            hr?.maxValue = 24
            min?.minValue = 0
            min?.maxValue = 59
            sec?.minValue = 0
            sec?.maxValue = 59
            hr?.value = time.hour!!
            min?.value = time.min!!
            sec?.value = time.sec!!
            dialog.show()
  }
}

  /**
   * Same picker flow for the start time; with the hour capped at 23, the 24 branch in Submit is
   * never taken.
   */
  private fun setupButtonStart() {
    this.constraintLayoutStartTime.setOnClickListener {
      val dialog = MaterialDialog(this)
              dialog
                      .title(text = "Active time")
                      .message(text = "Start time(HH:mm:ss)")
                      .positiveButton(text ="Submit") {
                          val  hr = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerHr)
                          val  min = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerMin)
                          val  sec = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerSec)
                         if (hr!!.value == 24) {
                          setStartTimer(Timer.Time(hr.value, 0,0))
                         } else {
                          setStartTimer(Timer.Time(hr.value, min.value,sec.value))
                         }
                      }
                      .negativeButton(text ="Cancel")
                      .customView(R.layout.view_dialog_timer)
              val customView = dialog.getCustomView()
              val time = getStartTimer()
              val  hr = customView.findViewById<NumberPicker>(R.id.numberPickerHr)
              val  min = customView.findViewById<NumberPicker>(R.id.numberPickerMin)
              val  sec = customView.findViewById<NumberPicker>(R.id.numberPickerSec)
              hr?.minValue = 0
              // Start tops out at 23:59:59, which keeps it below the widened end of 24:00:00.
              hr?.maxValue = 23
              min?.minValue = 0
              min?.maxValue = 59
              sec?.minValue = 0
              sec?.maxValue = 59
              hr?.value = time.hour!!
              min?.value = time.min!!
              sec?.value = time.sec!!
              dialog.show()
      }
  }

  /**
   * Same picker flow for the end time; a full-day end is entered as 00:00:00 and widened on save.
   */
  private fun setupButtonEnd() {
  this.constraintLayoutStartEnd.setOnClickListener {
    val dialog = MaterialDialog(this)
            dialog
                    .title(text = "Active time")
                    .message(text = "End time(HH:mm:ss)")
                    .positiveButton(text ="Submit") {
                        val  hr = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerHr)
                        val  min = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerMin)
                        val  sec = it.getCustomView().findViewById<NumberPicker>(R.id.numberPickerSec)
                       if (hr!!.value == 24) {
                        setEndTimer(Timer.Time(hr.value, 0,0))
                       } else {
                        setEndTimer(Timer.Time(hr.value, min.value,sec.value))
                       }
                    }
                    .negativeButton(text ="Cancel")
                    .customView(R.layout.view_dialog_timer)
            val customView = dialog.getCustomView()
            val time = getEndTimer()
            val  hr = customView.findViewById<NumberPicker>(R.id.numberPickerHr)
            val  min = customView.findViewById<NumberPicker>(R.id.numberPickerMin)
            val  sec = customView.findViewById<NumberPicker>(R.id.numberPickerSec)
            hr?.minValue = 0
            // Capped at 23, so 24:00:00 can only be reached as 00:00:00, which getTimer and
            // isValidate widen.
            hr?.maxValue = 23
            min?.minValue = 0
            min?.maxValue = 59
            sec?.minValue = 0
            sec?.maxValue = 59
            hr?.value = time.hour!!
            min?.value = time.min!!
            sec?.value = time.sec!!
            dialog.show()
  }
}

  /**
   * The tag keeps the Time for later reads, and the text shows it formatted.
   */
  internal fun setStartTimer(time: Timer.Time) {
    textViewStValue.tag = time
    textViewStValue.text = Timer().formatTime(time)
  }

  internal fun setEndTimer(time: Timer.Time) {
    textViewEnValue.tag = time
    textViewEnValue.text = Timer().formatTime(time)
  }

  /**
   * Casts the tag directly, so it relies on setStartTimer having run first, as setupNumberPicker
   * ensures.
   */
  internal fun getStartTimer(): Timer.Time {
    return textViewStValue.tag as Timer.Time
  }

  internal fun getEndTimer(): Timer.Time {
    return textViewEnValue.tag as Timer.Time
  }

  /**
   * Open and close follow the same tag and text pattern as start and end.
   */
  internal fun setOpenTimer(time: Timer.Time) {
    textViewOpenValue.tag = time
    textViewOpenValue.text = Timer().formatTime(time)
  }

  internal fun setCloseTimer(time: Timer.Time) {
    textViewCloseValue.tag = time
    textViewCloseValue.text = Timer().formatTime(time)
  }

  internal fun getOpenTimer(): Timer.Time {
    return textViewOpenValue.tag as Timer.Time
  }

  internal fun getCloseTimer(): Timer.Time {
    return textViewCloseValue.tag as Timer.Time
  }
}
