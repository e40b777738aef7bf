/*
 * Shows the user's age, stride, height, weight and sex from the shared Session singleton and lets
 * them be edited. onViewCreated copies the Session values into the text fields and the radio
 * group. Each onSet…Clicked method opens a dialog with a range filter, and its OK button writes
 * only to the matching text field. OnSaveProfileClicked reads height, weight and sex from the
 * fields and sends them through the hosting MainActivity's BLE manager. onProfileSetted is the
 * only method here that writes the fields back into Session, so dialog edits stay in the view
 * until it runs.
 */
package eu.tordedex.applifit.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import eu.tordedex.applifit.R
import eu.tordedex.applifit.Session
import eu.tordedex.applifit.activities.MainActivity
import eu.tordedex.applifit.custom.InputFilterMinMax
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import eu.tordedex.applifit.wirstbandutils.SetProfile

import kotlin.jvm.JvmStatic

class MyProfileFragment: Fragment() {
    /**
     * Shared profile store, read by onViewCreated and written by onProfileSetted. The dialog
     * methods call Session.getInstance() directly instead of using this field.
     */
    var session: Session = Session.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each Int is turned into Editable text through SpannableStringBuilder before setText. For
        // example, an ageValue of 30 shows as "30".
        val editableAge: Editable = SpannableStringBuilder(session.ageValue.toString())
        view.findViewById<TextView>(R.id.edittext_my_profile_age).setText(editableAge)
        val editableStride: Editable = SpannableStringBuilder(session.strideValue.toString())
        view.findViewById<TextView>(R.id.edittext_my_profile_stride).setText(editableStride)
        val editableSize: Editable = SpannableStringBuilder(session.heightValue.toString())
        view.findViewById<TextView>(R.id.edittext_my_profile_size).setText(editableSize)
        val editableWeight: Editable = SpannableStringBuilder(session.weightValue.toString())
        view.findViewById<TextView>(R.id.edittext_my_profile_weight).setText(
            editableWeight
        )
        // Any nonzero sexValue checks male, and only 0 checks female. This matches the 0/1 value
        // that the save methods produce.
        if (session.sexValue != 0) {
            view.findViewById<RadioButton>(R.id.radio_male).isChecked = true
        } else {
            view.findViewById<RadioButton>(R.id.radio_female).isChecked = true
        }
    }


    /**
     * Sends only height, weight and sex; age and stride are not part of the payload. Any
     * exception, such as a missing view or non-numeric text, is caught with nothing done, so no
     * write is attempted.
     */
    fun OnSaveProfileClicked() {
        try {
            val activity = activity
            // The BLE manager is reached through MainActivity, so a different host activity makes
            // this call do nothing.
            if (activity is MainActivity) {
                // Starts at 1 and only radio_female changes it to 0. Male and no selection
                // (checkedRadioButtonId of -1) both give 1.
                var sex = 1
                val sexselected =
                    view!!.findViewById<RadioGroup>(R.id.radioSex).checkedRadioButtonId
                when (sexselected) {
                    R.id.radio_female -> sex = 0
                }
                // An empty field sends 0 instead of reaching parseInt. Text that fails to parse
                // throws, which skips the write below.
                var weight = 0
                if (view!!.findViewById<TextView>(R.id.edittext_my_profile_weight).text.toString() != "") weight =
                    Integer.parseInt(view!!.findViewById<TextView>(R.id.edittext_my_profile_weight).text.toString())
                var height = 0
                if (view!!.findViewById<TextView>(R.id.edittext_my_profile_size).text.toString() != "") height =
                    Integer.parseInt(view!!.findViewById<TextView>(R.id.edittext_my_profile_size).text.toString())
                // The payload is built from height, weight and sex in that argument order and
                // written to the command characteristic.
                activity.bleManagerRX.bleWrite(
                    CommonUtils.UUID_CHARACTERISTIC_COMMAND,
                    SetProfile.setProfileValue(height, weight, sex)
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Handles age, stride, height and weight in turn. Non-empty text is parsed into Session; empty
     * text is refilled from the current Session value, so the field does not stay blank. For
     * example, an empty stride field with strideValue 70 shows "70" again and Session is
     * unchanged. If one parse throws, the fields already stored stay in Session, the later fields
     * and sex are skipped, and the failure toast is shown.
     */
    fun onProfileSetted() {
        try {
            if (view!!
                    .findViewById<TextView>(R.id.edittext_my_profile_age).text.toString() != ""
            ) session.ageValue =
                Integer.parseInt(view!!.findViewById<TextView>(R.id.edittext_my_profile_age).text.toString()) else view!!.findViewById<TextView>(
                R.id.edittext_my_profile_age
            ).setText(session.ageValue.toString())

            if (view!!
                    .findViewById<TextView>(R.id.edittext_my_profile_stride).text.toString() != ""
            ) session.strideValue =
                Integer.parseInt(view!!.findViewById<TextView>(R.id.edittext_my_profile_stride).text.toString()) else view!!.findViewById<TextView>(
                R.id.edittext_my_profile_stride
            ).setText(session.strideValue.toString())

            if (view!!
                    .findViewById<TextView>(R.id.edittext_my_profile_size).text.toString() != ""
            ) session.heightValue =
                Integer.parseInt(view!!.findViewById<TextView>(R.id.edittext_my_profile_size).text.toString()) else view!!.findViewById<TextView>(
                R.id.edittext_my_profile_size
            ).setText(session.heightValue.toString())

            if (view!!
                    .findViewById<TextView>(R.id.edittext_my_profile_weight).text.toString() != ""
            ) session.weightValue =
                Integer.parseInt(view!!.findViewById<TextView>(R.id.edittext_my_profile_weight).text.toString()) else view!!.findViewById<TextView>(
                R.id.edittext_my_profile_weight
            ).setText(session.weightValue.toString())

            // Same sex rule as in OnSaveProfileClicked: only radio_female gives 0.
            var sex = 1
            val sexselected =
                view!!.findViewById<RadioGroup>(R.id.radioSex).checkedRadioButtonId
            when (sexselected) {
                R.id.radio_female -> sex = 0
            }
            // The success toast is reached only after all five values are stored.
            session.sexValue = sex
            Toast.makeText(context, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, getString(R.string.profile_not_saved), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * These four setters change only the on-screen field. Session keeps its old value until
     * onProfileSetted runs.
     */
    private fun setAge(value: String) {
        view!!.findViewById<TextView>(R.id.edittext_my_profile_age).text = value
    }

    private fun setHeight(value: String) {
        view!!.findViewById<TextView>(R.id.edittext_my_profile_size).text = value
    }

    private fun setWeight(value: String) {
        view!!.findViewById<TextView>(R.id.edittext_my_profile_weight).text = value
    }

    private fun setStride(value: String) {
        view!!.findViewById<TextView>(R.id.edittext_my_profile_stride).text = value
    }

    /**
     * Builds a dialog from the dialog_set_goal layout, which the other three set methods also use.
     * It is inflated with a null parent because the AlertDialog supplies the container.
     */
    fun onSetAgeClicked() {
        // Throws if the fragment is not attached to an activity.
        val activity = activity!!
        val builder = AlertDialog.Builder(activity)
        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_set_goal, null)
        builder.setView(dialogLayout)

        val edittext = dialogLayout.findViewById<EditText>(R.id.edittext_set_goal)

        // The upper bound is specific to each dialog: 125 for age, 250 for height, 400 for weight
        // and 120 for stride.
        edittext.filters =
            arrayOf<InputFilter>(
                InputFilterMinMax(
                    "0",
                    "125"
                )
            )

        // The dialog is seeded from Session, not from the current field text. A value chosen
        // earlier but not yet committed by onProfileSetted is therefore not shown when the dialog
        // reopens.
        edittext.setText(Session.getInstance().ageValue.toString())

        val titleView = dialogLayout.findViewById<TextView>(R.id.fragment_title)
        val messageView = dialogLayout.findViewById<TextView>(R.id.fragment_message)

        titleView.text = getString(R.string.age_a)
        messageView.text = getString(R.string.edit_profile_age)

        // OK copies the dialog text into the profile field, and Cancel closes the dialog with no
        // change.
        builder.setPositiveButton(getString(R.string.ok)) { _, _ -> setAge(edittext.text.toString()) }

        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }

        builder.create().show()

    }

    /**
     * Same flow as onSetAgeClicked, for the size field that holds heightValue.
     */
    fun onSetHeightClicked() {
        val activity = activity!!
        val builder = AlertDialog.Builder(activity)
        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_set_goal, null)
        builder.setView(dialogLayout)
        val edittext = dialogLayout.findViewById<EditText>(R.id.edittext_set_goal)

        edittext.filters =
            arrayOf<InputFilter>(
                InputFilterMinMax(
                    "0",
                    "250"
                )
            )

        // Seeded from Session, not from the field, as in the age dialog.
        edittext.setText(Session.getInstance().heightValue.toString())

        val titleView = dialogLayout.findViewById<TextView>(R.id.fragment_title)
        val messageView = dialogLayout.findViewById<TextView>(R.id.fragment_message)

        titleView.text = getString(R.string.size_a)
        messageView.text = getString(R.string.edit_size)


        builder.setPositiveButton(getString(R.string.ok)) { _, _ -> setHeight(edittext.text.toString()) }

        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }

        builder.create().show()

    }

    /**
     * Same flow as onSetAgeClicked, for the weight field.
     */
    fun onSetWeightClicked() {
        val activity = activity!!
        val builder = AlertDialog.Builder(activity)
        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_set_goal, null)
        builder.setView(dialogLayout)
        val edittext = dialogLayout.findViewById<EditText>(R.id.edittext_set_goal)

        edittext.filters =
            arrayOf<InputFilter>(
                InputFilterMinMax(
                    "0",
                    "400"
                )
            )

        edittext.setText(Session.getInstance().weightValue.toString())

        val titleView = dialogLayout.findViewById<TextView>(R.id.fragment_title)
        val messageView = dialogLayout.findViewById<TextView>(R.id.fragment_message)

        titleView.text = getString(R.string.weight_a)
        messageView.text = getString(R.string.edit_weight)


        builder.setPositiveButton(getString(R.string.ok)) { _, _ -> setWeight(edittext.text.toString()) }

        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }

        builder.create().show()

    }

    /**
     * Same flow as onSetAgeClicked, for the stride field.
     */
    fun onSetStrideClicked() {
        val activity = activity!!
        val builder = AlertDialog.Builder(activity)
        val inflater = this.layoutInflater
        val dialogLayout = inflater.inflate(R.layout.dialog_set_goal, null)
        builder.setView(dialogLayout)
        val edittext = dialogLayout.findViewById<EditText>(R.id.edittext_set_goal)

        edittext.filters =
            arrayOf<InputFilter>(
                InputFilterMinMax(
                    "0",
                    "120"
                )
            )

        edittext.setText(Session.getInstance().strideValue.toString())

        val titleView = dialogLayout.findViewById<TextView>(R.id.fragment_title)
        val messageView = dialogLayout.findViewById<TextView>(R.id.fragment_message)

        titleView.text = getString(R.string.stride_a)
        messageView.text = getString(R.string.edit_stride)

        builder.setPositiveButton(getString(R.string.ok)) { _, _ -> setStride(edittext.text.toString()) }

        builder.setNegativeButton(getString(R.string.cancel)) { _, _ -> }

        builder.create().show()
    }

    /**
     * newInstance takes no arguments because the fragment reads all its values from Session.
     */
    companion object {
        @JvmStatic
        fun newInstance(): MyProfileFragment {
            return MyProfileFragment()
        }
    }
}
