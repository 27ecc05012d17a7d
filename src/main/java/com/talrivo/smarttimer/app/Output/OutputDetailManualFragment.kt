/*
 * Shows an on/off switch for one output, chosen by the integer "Output" extra on the host
 * activity's intent. When the view is created, it wires up the switch and loads the current state
 * with getStatus. When the page later becomes visible, it reloads the state and sends patchMode
 * with mode 1. A tap sends patchCtrl with the opposite state. In each of the three requests, the
 * last callback shows the switch and its text and hides the progress bar.
 */
package com.talrivo.smarttimer.app.Output

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.talrivo.smarttimer.app.Api.API
import com.talrivo.smarttimer.app.R
import com.talrivo.smarttimer.app.Utilities.Dialog
import com.talrivo.smarttimer.app.Utilities.SharedPreference

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class OutputDetailManualFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onViewCreated. setUserVisibleHint only refreshes and sends the mode once this is
     * true, so visibility hints that arrive before the view exists do nothing.
     */
    private var isOnViewCreated: Boolean = false
    /**
     * Index into the status output list, falling back to 0 when the extra is missing. It is lazy
     * so the activity is read only on first use, after the fragment is attached.
     */
    private val mOutput by lazy {activity!!.intent.getIntExtra("Output", 0)}

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser and isOnViewCreated) {
            setupView()
            setupMode()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_output_detail_manual, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isOnViewCreated = true
        setupButtonSwitch()
        setupView()
    }
    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    private fun setupButtonSwitch()
    {
        requireView().findViewById<ImageView>(R.id.imageViewSwitch).setOnClickListener {
            // ここに切り替え処理をする
            val text = requireView().findViewById<TextView>(R.id.textViewSwitch).text
            // The displayed text is the only record of the current state: "ON" sends 0 to switch
            // off, and "OFF" sends 1. Any other text, such as before the status has loaded, sends
            // nothing.
            if(text == "ON") {
                this.setupCtrl(0)
            }
            else if(text == "OFF") {
                this.setupCtrl(1)
            }
        }
    }
    fun setupView()
    {
        // getStatus takes four callbacks: the first is empty, the second applies the returned
        // outputs, the third shows an error dialog, and the last reveals the switch and hides the
        // progress bar.
        API().getStatus(SharedPreference(activity!!).get()!!, {},
            {
                try {
                    val output = it?.output
                    // Only an exact 0.0 at this output's index shows OFF; a null list or any other
                    // value shows ON. For example, output [0.0, 1.0] with mOutput 1 shows ON. An
                    // index past the end of the list throws inside the try and leaves the switch
                    // unchanged.
                    if(output != null && output[mOutput] == 0.0F)
                    {
                        requireView().findViewById<ImageView>(R.id.imageViewSwitch).setImageResource(R.drawable.im_off)
                        //TextView
                        requireView().findViewById<TextView>(R.id.textViewSwitch).text = "OFF"
                    }
                    else
                    {
                        requireView().findViewById<ImageView>(R.id.imageViewSwitch).setImageResource(R.drawable.im_on)
                        //TextView
                        requireView().findViewById<TextView>(R.id.textViewSwitch).text = "ON"
                    }
                }catch (ex: Exception) {

                }

            },
            {
                try {
                    // Exceptions are swallowed here and in the other callbacks, for example when
                    // the activity or view is already gone.
                    Dialog(activity!!).onErrorAction(it)
                }catch (ex: Exception) {

                }
            },
            {
                try {
                    requireView().findViewById<ImageView>(R.id.imageViewSwitch).visibility = View.VISIBLE
                    //TextView
                    requireView().findViewById<TextView>(R.id.textViewSwitch).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }catch (ex: Exception) {

                }

            })
    }
    private fun setupMode() {
        // Sends mode 1 for this output. The first two callbacks are empty; only the error dialog
        // and the final visibility reset have any effect.
        API().patchMode(SharedPreference(activity!!).get()!!, mOutput, 1, {

        }, {

        }, {
            try {
                Dialog(activity!!).onErrorAction(it)
            }catch (ex: Exception) {

            }
        },
            {
                try {
                    requireView().findViewById<ImageView>(R.id.imageViewSwitch).visibility = View.VISIBLE
                    //TextView
                    requireView().findViewById<TextView>(R.id.textViewSwitch).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }catch (ex: Exception) {

                }
            })
    }
    private fun setupCtrl(status: Int) {
        // The second callback sets the image and text to the requested state, 0 giving OFF and
        // anything else ON. So a tap changes the switch only through this callback, never
        // directly.
        API().patchCtrl(SharedPreference(activity!!).get()!!, mOutput, status, {

        }, {
            try {
                if(status == 0){
                    requireView().findViewById<ImageView>(R.id.imageViewSwitch).setImageResource(R.drawable.im_off)
                    //TextView
                    requireView().findViewById<TextView>(R.id.textViewSwitch).text = "OFF"
                }
                else{
                    requireView().findViewById<ImageView>(R.id.imageViewSwitch).setImageResource(R.drawable.im_on)
                    //TextView
                    requireView().findViewById<TextView>(R.id.textViewSwitch).text = "ON"
                }
            }catch (ex: Exception) {

            }

        }, {
            try {
                Dialog(activity!!).onErrorAction(it)
            }catch (ex: Exception) {

            }
        },
            {
                try {
                    requireView().findViewById<ImageView>(R.id.imageViewSwitch).visibility = View.VISIBLE
                    //TextView
                    requireView().findViewById<TextView>(R.id.textViewSwitch).visibility = View.VISIBLE
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }catch (ex: Exception) {

                }
            })
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment OutputDetailManualFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            OutputDetailManualFragment().apply {
                // These arguments are read back into param1 and param2 in onCreate.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
