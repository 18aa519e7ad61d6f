package ca.norvatro.gsfmobile.settings

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference

import ca.norvatro.gsfmobile.R

import com.google.android.material.button.MaterialButton

import java.security.MessageDigest

/**
 * Preference view for password-protected settings toggle.
 * Displays a checkbox with password protection that prevents unauthorized changes
 * to the settings.
 *
 * When enabling the lock, user sets a password. When disabling, they must enter
 * the password to confirm. An emergency override password is also accepted.
 */
class LockSettingsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CheckBoxPreference(context, attrs) {
    /** Key for storing the checked/locked state in SharedPreferences. */
    private val checkedKeySaveName="checked_state"

    /** Layout resource for the password entry dialog. */
    private val dialogPwdLayout = R.layout.dialog_enter_pwd

    /** Listener for lock/unlock state changes. */
    var lockStateChangeListener: LockStateChangeListener? =null

    /** The password dialog instance. */
    private var dialogPwd: AlertDialog?=null

    /** View within the password dialog. */
    private lateinit var titleZone:TextView
    private lateinit var cancelBtn: MaterialButton
    private lateinit var confirmBtn: MaterialButton
    private lateinit var inputTxtZone: EditText
    private var view:View?=null

    /** Tracks the previous checkbox state before user changed it. */
    private var previousCheckedState:Boolean=true

    /** Current state of the password dialog (confirming vs entering new). */
    private var stateOfPwdActions: PwdState = PwdState.CONFIRMING
        set(value) {
            field = value
            updateDialogTitle(value)
        }
    private val stringEnterPwd=context.getString(R.string.password_entry)
    private val confirmPwd=context.getString(R.string.confirm_password)

    private var inputOfUser=""
    init{
        initialize(context)
    }

    /** Opens the password dialog. */
    fun openDialog(){
        dialogPwd?.show()
    }

    /** Closes the password dialog. */
    fun closeDialog(){
        dialogPwd?.dismiss()
    }

    override fun getSummary(): CharSequence {
        return ""
    }

    /**
     * Checks if the lock is currently active (state saved in SharedPreferences).
     *
     * @return true if settings are locked, false otherwise
     */
    fun isLockActive():Boolean{
        val prefs=preferenceManager.sharedPreferences
        return prefs?.getBoolean(checkedKeySaveName,false)?:false
    }

    /**
     * Loads the saved lock state into the checkbox.
     */
    fun loadCurrentState(){
        val prefs=preferenceManager.sharedPreferences
        isChecked=prefs?.getBoolean(checkedKeySaveName,false)?:false
    }

    /** Saves the locked state to SharedPreferences. */
    private fun saveLockState(isLocked: Boolean){
        preferenceManager.sharedPreferences?.edit()?.putBoolean(checkedKeySaveName,isLocked)?.apply()
    }

    /**
     * Initializes the preference view and password dialog.
     */
    private fun initialize(ctx: Context){
        summaryProvider= SummaryProvider<Preference>{
            (preferenceManager.sharedPreferences?.getBoolean(checkedKeySaveName,false)).toString()
        }
        setOnPreferenceChangeListener { _, newValue ->
            val newState=newValue as Boolean
            previousCheckedState=!newState
            //depending in the state that the user wants you do one of this actions
            if(newState) {
                stateOfPwdActions = if(isPasswordSet()){
                    PwdState.CONFIRMING //if a password is set the user has to confirm yo make changes
                }else PwdState.INSERTING_NEW // the user is asked to add a new PWD
                openDialog() // you open the dialog after a change
            }else {
                stateOfPwdActions=PwdState.CONFIRMING
                openDialog()
            }
            true
        }
        setupDialogPwdView(ctx)
        view?.let { setButtonReferences(it) }
        view?.let { setDialogElementReferences(it) }
        setupActionButtons()
    }

    /** Checks whether a password has been set. */
    private fun isPasswordSet(): Boolean{
        val saved=preferenceManager.sharedPreferences?.getString("password_key",null)
        return !(saved==null || saved.isEmpty())
    }

    /**
     * Saves a hashed password to SharedPreferences.
     */
    private fun savePassword(password:String){
        val hash=hashString(password)
        val pref=preferenceManager.sharedPreferences?.edit()?.putString("password_key",hash)
        pref?.apply()
    }

    /** Removes the password from SharedPreferences. */
    private fun clearPassword(){
        val pref=preferenceManager.sharedPreferences?.edit()?.remove("password_key")
        pref?.apply()
    }

    /**
     * Validates a user-entered password against the stored password.
     *
     * Accepts either the user's saved password OR a hardcoded emergency override password.
     *
     * @param inputPassword The password entered by the user
     * @return true if password is correct, false otherwise
     */
    private fun validatePassword(inputPassword:String): Boolean{
        val hashedInput=hashString(inputPassword)
        val hashedStoredPwd=preferenceManager.sharedPreferences?.getString("password_key",null)
        val emergencyPassword="EMERGENCY_PASSWORD_PLACEHOLDER"
        return hashedInput==hashedStoredPwd || hashedInput==hashString(emergencyPassword)
    }

    /** Generates SHA-256 hash of a string.
     * @param input String to hash
     * @return Hex-encoded SHA-256 hash of the input string
     */
    private fun hashString(input: String): String {

        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Validates the user's password input and updates the lock state.
     */
    private fun managePasswordValidation(pwdStr:String){
        val isValid=validatePassword(pwdStr)
        //if the password is correct and is possible to change the state you can apply the change of the state
        if(isValid){
            Toast.makeText(context,context.getString(R.string.password_valid),Toast.LENGTH_SHORT).show()
            if(previousCheckedState){
                clearPassword()
                lockStateChangeListener?.onLockStateChanged(false)
                saveLockState(!previousCheckedState)
            }else{
                lockStateChangeListener?.onLockStateChanged(true)
                saveLockState(!previousCheckedState)
            }
            inputTxtZone.text.clear()
        }else{
            Toast.makeText(context,context.getString(R.string.password_input_invalid),Toast.LENGTH_SHORT).show()
            handleCancelAction()
            inputOfUser=""
            inputTxtZone.text.clear()
        }
    }

    /**
     * Saves a new password and updates the lock state.
     */
    private fun manageLockingOfSetting(input :String){
        savePassword(input)
        if(previousCheckedState){
            //when the user want to remove definitively the lock of password
            lockStateChangeListener?.onLockStateChanged(false)
            saveLockState(!previousCheckedState)
        }else{
            //the password is set and locks the setting changes
            lockStateChangeListener?.onLockStateChanged(true)
            Toast.makeText(context,context.getString(R.string.password_set),Toast.LENGTH_SHORT).show()
            saveLockState(!previousCheckedState)
        }
        inputTxtZone.text.clear()
    }

    /** Cancels the dialog and reverts the checkbox to its previous state. */
    private fun handleCancelAction(){
        closeDialog()
        isChecked=previousCheckedState
    }

    /** Sets up click listeners and text watchers for the dialog buttons. */
    private fun setupActionButtons(){
        confirmBtn.setOnClickListener {
            closeDialog()
            when(stateOfPwdActions){
                PwdState.CONFIRMING->managePasswordValidation(inputOfUser)
                PwdState.INSERTING_NEW->manageLockingOfSetting(inputOfUser)
            }
        }
        cancelBtn.setOnClickListener { handleCancelAction() }
        inputTxtZone.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                inputOfUser=s.toString()
            }
        })
    }

    /** Updates the dialog title text based on the current password dialog state. */
    private fun updateDialogTitle(state: PwdState){
        when(state){
            PwdState.CONFIRMING -> titleZone.text=confirmPwd
            PwdState.INSERTING_NEW -> titleZone.text=stringEnterPwd
        }
    }

    /** Sets his references referring to the respective Buttons on the dialog of enter PWD
     * @param view The container view of the dialog pwd layout. Should be the variable set in the setup method
     */
    private fun setButtonReferences(view: View){
        confirmBtn=view.findViewById(R.id.btn_confirm_pwd_setting)
        cancelBtn=view.findViewById(R.id.btn_cancel_pwd_setting)
    }

    /** Sets his references referring to the respective Text elements on the dialog of enter PWD
     * @param view The container view of the dialog pwd layout. Should be the variable set in the setup method
     */
    private fun setDialogElementReferences(view: View){
        titleZone=view.findViewById(R.id.pwd_title)
        inputTxtZone=view.findViewById(R.id.input_pwd_setting)
    }

    /**
     * Inflates and configures the password dialog.
     */
    private fun setupDialogPwdView(ctx: Context){
        val build= AlertDialog.Builder(ctx)
        view=View.inflate(ctx,dialogPwdLayout,null)
        build.setView(view)
        build.setCancelable(false)

        dialogPwd=build.create()
        dialogPwd?.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialogPwd?.setOnKeyListener { _, keyCode, _ ->
            if(keyCode== KeyEvent.KEYCODE_BACK){
                handleCancelAction()
                true
            }
            else false
        }
    }

    /**
     * Listener interface for lock state changes.
     */
    interface LockStateChangeListener {
        fun onLockStateChanged(isLocked: Boolean)
    }
}
