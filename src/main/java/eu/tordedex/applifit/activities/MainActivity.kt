/*
 * Drives the app's main screen and the whole Bluetooth LE exchange with a wristband: it checks the
 * phone's Bluetooth setup, confirms the device by its name, pushes date, goal and profile
 * settings, then downloads daily activity records and stores them in Realm. Each reply from the
 * band arrives through a callback overridden from BaseActivity, and every callback starts the next
 * step, so the steps run in a fixed order. After a connection the order is: notifications, name
 * read, settings writes, activity count, then activity pages. The fields totalDays,
 * currentActivityId, nextActivityId, receivedActivities and listWirstBandDate carry the download
 * state between these callbacks. Three bottom-navigation fragments are swapped by hiding and
 * showing them, and button clicks are passed on to whichever fragment is active.
 */
package eu.tordedex.applifit.activities

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.util.Log
import android.view.View
import android.widget.Toast
import com.crashlytics.android.Crashlytics
import eu.tordedex.applifit.R
import eu.tordedex.applifit.Session
import eu.tordedex.applifit.custom.BottomNavigationViewHelper
import eu.tordedex.applifit.fragments.BLEConnectFragment
import eu.tordedex.applifit.fragments.DetailsFragment
import eu.tordedex.applifit.fragments.HomeFragment
import eu.tordedex.applifit.fragments.MyProfileFragment
import eu.tordedex.applifit.fragments.SleepTimeFragment
import eu.tordedex.applifit.model.WirstBandActivity
import eu.tordedex.applifit.model.WirstBandDailyActivities
import eu.tordedex.applifit.model.WirstBandDate
import eu.tordedex.applifit.util.UnityConverter
import eu.tordedex.applifit.wirstbandutils.CommonUtils
import eu.tordedex.applifit.wirstbandutils.CommonUtils.UUID_CHARACTERISTIC_COMMAND
import eu.tordedex.applifit.wirstbandutils.CommonUtils.UUID_CHARACTERISTIC_NOTIF_REPLY
import eu.tordedex.applifit.wirstbandutils.GetActivityData
import eu.tordedex.applifit.wirstbandutils.GetBlueName
import eu.tordedex.applifit.wirstbandutils.SetGoalValue
import eu.tordedex.applifit.wirstbandutils.SetProfile
import eu.tordedex.applifit.wirstbandutils.SetWristDateTime
import io.reactivex.android.schedulers.AndroidSchedulers
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.ConcurrentModificationException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

class MainActivity : BaseActivity() {
    internal var mHomeFragment: HomeFragment = HomeFragment.newInstance()
    internal var myProfileFragment: MyProfileFragment = MyProfileFragment.newInstance()
    internal var mSleepTimeFragment: SleepTimeFragment = SleepTimeFragment.newInstance()
    private var bleConnectFragment: BLEConnectFragment = BLEConnectFragment.newInstance()
    private var detailsStepFragment: DetailsFragment = DetailsFragment.newInstance(DetailsFragment.STEP)
    private var detailsSleepFragment: DetailsFragment = DetailsFragment.newInstance(DetailsFragment.SLEEP)
    private var detailsWalkFragment: DetailsFragment = DetailsFragment.newInstance(DetailsFragment.WALK)
    private var detailsCaloriesFragment: DetailsFragment = DetailsFragment.newInstance(DetailsFragment.CALORIE)
    private val TAG = "Main Activity"
    /**
     * Set in onCreate by createFragments before the navigation listener is attached, so the
     * listener's non-null assertions hold from the first tap.
     */
    internal var activeFragment: Fragment? = null
    // Réalm
    private var realm: Realm? = null
    /**
     * Holds this band's stored daily records, newest date first, refreshed each time the band is
     * confirmed in onReadSuccess.
     */
    var wirstBandDailyActivitiesByMacAddresses: RealmResults<WirstBandDailyActivities>? =  null
    /**
     * Day buckets built from activity packets in parseActivity; cleared whenever a new activity
     * count arrives.
     */
    var listWirstBandDate = ArrayList<WirstBandDate>()
    /**
     * Number of activity records the band reports; -1 means the count is not known yet, so
     * getActivity(totalDays - 1, ...) gets -2 and returns at once, and 0 means there is nothing to
     * fetch.
     */
    var totalDays = -1
    /**
     * Counts the replies received for the current record; getActivity asks for four pages, so the
     * record is complete at 4.
     */
    private var receivedActivities: Int = 0
    /**
     * Record to fetch after the current one, or -1 to end synchronization once the current record
     * is processed.
     */
    private var nextActivityId: Int = -1
    private var currentActivityId: Int = -1
    var paused: Boolean = false

    override fun onBleDisconnection() {
        showConnectionDialog()
    }

    override fun onPrepared() {
        bleManagerRX.connect()
    }

    override fun setBLEManagerCurrentActivity() {
        bleManagerRX.currentActivity = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //region BLE
        setBLEManagerCurrentActivity()
        //endregion BLE
        setContentView(R.layout.activity_main)
        BottomNavigationViewHelper.removeShiftMode(findViewById<BottomNavigationView>(R.id.navigation))
        bleConnectFragment.isCancelable = false
        createFragments(R.id.navigation_home)
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        val navigation = findViewById<BottomNavigationView>(R.id.navigation)
        navigation.selectedItemId = R.id.navigation_home
        // Starts a refresh every five minutes, with the first run five minutes after creation; the
        // timer is cancelled in onDestroy.
        timer.schedule(refreshTask, 5 * 60 * 1000L, 5 * 60 * 1000L)
    }

    /**
     * Checks each requirement in turn and stops at the first one that fails: BLE support, then
     * permissions, then location services, then the adapter. If all pass and no band is connected,
     * the connection dialog opens. If a band is already connected, only the latest record is
     * fetched again.
     */
    fun setBLE() {
        with(bleManagerRX) {
            when {
                !isConnected() -> {
                    // Ensures Bluetooth LE is available on the device and that Bluetooth is enabled.
                    when {
                        !packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) -> {
                            Toast.makeText(this@MainActivity, "Bluetooth low energy n'est pas supporté", Toast.LENGTH_SHORT).show()
                            // The activity cannot work without BLE support, so it closes.
                            finish()
                        }
                        // The result comes back through onRequestPermissionsResult, which calls
                        // setBLE again.
                        !hasBlePermissions() -> requestBlePermissions(this@MainActivity, BLE_PERMISSIONS_REQUEST)
                        areLocationServicesEnabled(this@MainActivity) -> {
                            val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                            val bluetoothAdapter = bluetoothManager.adapter
                            when {
                                bluetoothAdapter != null && bluetoothAdapter.isEnabled -> {
                                    // Commence la scanner des devices BLE à proximité
                                    if (!isConnected()) {
                                        showConnectionDialog()
                                    }
                                }
                                else -> {
                                    bluetoothAdapter.enable()
                                    showConnectionDialog()
                                }
                            }
                        }
                        else -> showEnableLocationDialog()
                    }
                }
                // getNext is false here, so only the newest record (index totalDays - 1) is
                // fetched and synchronization then finishes.
                isConnected() && totalDays != 0 -> getActivity(totalDays - 1, false)
            }
        }
    }

    //	When enabling bluetooth on the phone
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val bluetoothAdapter = bluetoothManager.adapter
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            bluetoothAdapter.enable()
        }
        // setBLE runs again only when the user accepted the request to enable Bluetooth.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            setBLE()
        }
    }

    //When asking for permission (location services)
    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BLE_PERMISSIONS_REQUEST) {
            // Only the first grant result is checked, and setBLE runs again only when it was
            // granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setBLE()
            }
        }
    }

    /**
     * Receives the device name read in onNotificationHasBeenSetUp. A band named exactly
     * "Wristband" is accepted; any other device is dropped and the scan goes on. For an accepted
     * band, the dialog is closed, the MAC address is saved in the session, the stored records are
     * loaded, and three settings commands are written.
     */
    override fun onReadSuccess(bytes: ByteArray) {
        Log.i(TAG, "Read success")
        Log.i(TAG, "READ: " + String(bytes))
        val deviceName = String(bytes)
        when {
            // Si le nom du périphérique est "Wristband"
            // nous pouvons dire que le bon matériel est connecté.
            deviceName == "Wristband" -> {
                bleConnectFragment.dismiss()
                mHomeFragment.synchronizationStarted()

                // Récupère les prérferences de connexions de l'utilisateur.
                val session = Session.getInstance()
                session.macAddress = bleManagerRX.macAddress

                // Recherche si on a déjà téléchargé une activité pour l'adresse mac correspondante
                if (realm == null) realm = Realm.getDefaultInstance()
                wirstBandDailyActivitiesByMacAddresses = realm!!.where(WirstBandDailyActivities::class.java)
                    .equalTo("macAddress", bleManagerRX.macAddress)
                    .sort("date", Sort.DESCENDING)
                    .findAll()

                // Set date time value
                val currentDateTime = Calendar.getInstance()
                // The date-time write comes first; its reply, handled in onSetDateReply, asks for
                // the activity count.
                bleManagerRX.bleWrite(UUID_CHARACTERISTIC_COMMAND, SetWristDateTime.setDateTimeValue(currentDateTime))

                //Set goal value
                val dailyGoalvalue = session.goalValue
                bleManagerRX.bleWrite(UUID_CHARACTERISTIC_COMMAND, SetGoalValue.setGoalValue(dailyGoalvalue))

                //Set profile value
                val height = session.heightValue
                val weight = session.weightValue
                val sex = session.sexValue
                bleManagerRX.bleWrite(UUID_CHARACTERISTIC_COMMAND, SetProfile.setProfileValue(height, weight, sex))
                // The home gauge's maximum follows the goal just sent to the band.
                mHomeFragment.newMax = dailyGoalvalue
            }
            //Si le nom du modéle ne correspond pas, nous déconnectons et scannons à nouveaux
            else -> bleManagerRX.onDisconnectAndTryOther()
        }
    }

    override fun onReadFailure(throwable: Throwable) {
        Log.e(TAG, "Read --> " + throwable.message)
    }

    override fun onWriteSuccess() {
        Log.i(TAG, "Write success")
    }

    override fun onWriteFailure(throwable: Throwable) {
        Log.e(TAG, "Write --> " + throwable.message)
    }

    // Une fois la notification paramètrée,
    // Nous demandons au Zoon de nous retourner son nom
    override fun onNotificationHasBeenSetUp() {
        // totalDays is reset to -1 by onConnectionEstablished, so a fresh connection always reads
        // the name first. Later setups resume: with no next record pending, only the newest record
        // is fetched; otherwise the download walks back through older records.
        if(totalDays == -1){
            // Lecture du nom du périphérique.
            bleManagerRX.bleRead(UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb"))
        } else if (nextActivityId == -1) getActivity(totalDays - 1, false) else getActivity(totalDays - 1, true)
    }

    // En cas d'accès concurrent, la mise en place de la notification est relancée
    override fun onNotificationSetupFailure(throwable: Throwable) {
        Log.e(TAG, "NotificationSetup --> " + throwable.message, throwable)
        // Only a concurrent-access failure is retried; any other failure is just logged.
        if(throwable is ConcurrentModificationException) {
            bleManagerRX.bleNotify(UUID_CHARACTERISTIC_NOTIF_REPLY)
        }
    }

    override fun onConnectionEstablished() {
        // Forces the full handshake (name check, settings, count) in onNotificationHasBeenSetUp.
        totalDays = -1
        Log.i(TAG, "Connection établie")
        bleManagerRX.bleNotify(UUID_CHARACTERISTIC_NOTIF_REPLY)
    }

    override fun onSetDateReply (bytes : ByteArray) {
        // Asks for the count only while it is unknown, so a later date write does not restart the
        // download.
        if (totalDays == -1) bleManagerRX.bleWrite(UUID_CHARACTERISTIC_COMMAND, GetActivityData.getActivityCount())
    }

    override fun onSetGoalReply (bytes : ByteArray) {
        mHomeFragment.onGoalSetted()
    }

    override fun onSetProfileReply (bytes : ByteArray) {
        myProfileFragment.onProfileSetted()
        mHomeFragment.onProfileSetted()
    }

    override fun onGetZoonReply (bytes : ByteArray) {
        val name = GetBlueName.parseBlueName(bytes)
        Log.i("BLUETOOTH_NAME", name)
    }

    /**
     * Réception du nombre d'activité à télécharger
     *
     * @param bytes envoyés par le périphérique
     */
    override fun onGetActivityCountReply(bytes: ByteArray) {
        // Parse le nombre d'activité à rechercher :)
        val activityCount = GetActivityData.parseActivityCount(bytes)
        listWirstBandDate.clear()
        // Setting the count here lets setBLE, the refresh task and onNotificationHasBeenSetUp
        // start fetching records.
        totalDays = activityCount
        mHomeFragment.onGetActivityCountReply()
    }

    @Throws(ParseException::class)
    override fun onGetActivityReply(bytes: ByteArray) {
        parseActivity(bytes)
    }

    /**
     * Requests one record as four pages, at offsets 0, 6, 12 and 18, each holding six hourly
     * values, for 24 per day. Each reply goes to parseActivity. With getNext, the download walks
     * down from the given index; for example, with totalDays 3, getActivity(2, true) leads to 1,
     * then 0, and stops because 0's next record is -1.
     */
    fun getActivity(id_activity: Int, getNext: Boolean) {
        // Negative indexes come from an unknown count (-1) or an empty band (0) and are ignored.
        if(id_activity < 0) return
        currentActivityId = id_activity
        // Reset before any write so the four replies are counted from zero.
        receivedActivities = 0
        // Cas ou on recherche une nouvel. Nous avouns pas encore d'activité suivante.
        nextActivityId = if (getNext) currentActivityId-1 else -1
        // The connection is checked again before each write, so pages are skipped if the link
        // drops partway.
        for (i in 0..3) {
            if (bleManagerRX.isConnected()) {
                bleManagerRX.connectionObservable!!
                        .flatMap { rxBleConnection -> rxBleConnection.writeCharacteristic(UUID_CHARACTERISTIC_COMMAND, GetActivityData.getActivityValue(id_activity, i * 6)).toObservable() }
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ bytesReceived ->
                            Log.i(TAG, CommonUtils.bytesToHexString(bytesReceived))
                        }, { throwable ->
                            onWriteFailure(throwable)
                        })
            }
        }
    }

    /**
     * Decodes one page reply and merges it into listWirstBandDate. On the fourth reply it either
     * hands the newest day to the home screen or stores a finished older day, then decides whether
     * to continue. Byte layout: index 1 and 2 are the year, 3 the month, 4 the day, 5 the starting
     * hour, and 6 to 17 hold six two-byte values.
     */
    @Throws(ParseException::class)
    fun parseActivity(bytes: ByteArray) {
        // On à bien réseaucilliés des donées
        receivedActivities++
        // Transforme tous les bytes reçu en succesion d'entier
        val valuesInDecimal = CommonUtils.bytesToPositiveInts(bytes)
        // Si les deux premiers bytes correspondant à l'année sont à FF (255)
        // Nous somme dans le cas d'un paquet vide donc on ne l'ajoute pas à la liste
        if (valuesInDecimal[1] != 255 && valuesInDecimal[2] != 255) {
            val wirstBandDate = WirstBandDate()
            // The year is built from two decimal parts, for example bytes 12 and 34 give 12*100+34
            // = 1234.
            wirstBandDate.year = (valuesInDecimal[1].times(100)+valuesInDecimal[2]).toString()
            wirstBandDate.month = valuesInDecimal[3].toString()
            wirstBandDate.day = valuesInDecimal[4].toString()
            wirstBandDate.beginHour = valuesInDecimal[5].toString()
            var hasBeenAdded = false
            // 6 Activitée de deux bytes
            for (i in 0..5) {
                // The two bytes' binary strings are joined and read in base 2, which gives
                // high*256+low when each string is eight digits; for example, 1 and 44 give 300.
                val value = (CommonUtils.byteToBinaryString(valuesInDecimal[i*2+6])!!+
                        CommonUtils.byteToBinaryString(valuesInDecimal[i*2+7])).toInt(2)
                val activity = WirstBandActivity()
                // Values below the boundary are step counts and values above it are sleep
                // percentages offset by the boundary. A value equal to the boundary leaves both
                // fields at their defaults.
                if (value < CommonUtils.STEP_SLEEP_BOUNDARY) {
                    activity.nb_step = value
                } else if (value > CommonUtils.STEP_SLEEP_BOUNDARY) {
                    activity.sleep_percent = value - CommonUtils.STEP_SLEEP_BOUNDARY
                } else {
                    println("VALUE EMPTY")
                }
                wirstBandDate.wirstBandActivities.add(activity)
            }
            // Ajoute wirstBandDate si liste non vide sinon y ajoute l'wirstBandDate
            if (!listWirstBandDate.isEmpty()) {
                // Vérifie si wirstBandDate est déjà présente dans la liste, si oui hasBeenAdded = true
                for (date in listWirstBandDate) {
                    // Pages of the same calendar day are appended to the existing bucket instead
                    // of making a new one.
                    if (date.year == wirstBandDate.year &&
                            date.month == wirstBandDate.month &&
                            date.day == wirstBandDate.day) {
                        // On vide la liste si elle contient déjà les 24 activités de la journée
                        if (date.wirstBandActivities.size == 24) {
                            date.wirstBandActivities.clear()
                        }
                        date.wirstBandActivities.addAll(wirstBandDate.wirstBandActivities)
                        hasBeenAdded = true
                    }
                }
                if (!hasBeenAdded) listWirstBandDate.add(wirstBandDate)
            } else {
                listWirstBandDate.add(wirstBandDate)
            }
        }
        // All four pages of the current record have arrived.
        if (receivedActivities == 4) {
            if (!listWirstBandDate.isEmpty()) {
                // The newest record only refreshes the home screen and is never stored here.
                if (currentActivityId == totalDays-1) mHomeFragment.onFirstActivityReceived(listWirstBandDate.first())
                else {
                    for (date in listWirstBandDate) {
                        // Only the last bucket is stored, and only when it differs from the first,
                        // so a record whose pages all fall on one day is not saved.
                        if (date != listWirstBandDate.first() && date == listWirstBandDate.last()) {
                            if (realm == null)
                                realm = Realm.getDefaultInstance()
                            realm!!.beginTransaction()
                            val sdf = SimpleDateFormat("yyyy-MM-dd")
                            val dateStr = date.year + "-" + date.month + "-" + date.day
                            // Dates are stored as the millisecond time of midnight for that day,
                            // and together with the MAC address this is the key used to look up
                            // existing records.
                            val millis = sdf.parse(dateStr).time

                            if (realm!!.where(WirstBandDailyActivities::class.java).equalTo("date", millis)
                                    .equalTo("macAddress", bleManagerRX.macAddress).findFirst() == null) {
                                try {
                                    val wirstBandDailyActivities = realm!!.createObject<WirstBandDailyActivities>(WirstBandDailyActivities::class.java, millis)
                                    for (activities in date.wirstBandActivities) {
                                        wirstBandDailyActivities.nbStep += activities.nb_step
                                        wirstBandDailyActivities.nbMinutesSlept += UnityConverter.percentToMin(activities.sleep_percent)
                                    }
                                    // Distance is steps times stride divided by 100; for example,
                                    // 5000 steps with a stride of 70 give 3500.
                                    wirstBandDailyActivities.nbMetersWalked = wirstBandDailyActivities.nbStep * Session.getInstance().strideValue / 100
                                    wirstBandDailyActivities.nbCaloriesSpent = UnityConverter.getCaloriesSpent(Session.getInstance().weightValue, wirstBandDailyActivities.nbStep)
                                    wirstBandDailyActivities.macAddress = bleManagerRX.macAddress
                                    realm!!.copyToRealmOrUpdate(wirstBandDailyActivities)
                                } catch (e: Exception) {
                                }
                            } else nextActivityId = -1
                            realm!!.commitTransaction()
                        }
                    }
                }
            } else nextActivityId = -1
            // Either ends synchronization or fetches the next older record, which starts another
            // round of four pages.
            if (nextActivityId == -1) mHomeFragment.synchronizationFinished() else getActivity(nextActivityId, true)
        }
    }

    override fun onGetHeartRateReply(bytes: ByteArray) {

    }

    override fun onSetAlarmReply(bytes: ByteArray) {

    }

    override fun onSetDayModeReply(bytes: ByteArray) {
        mSleepTimeFragment.onSleeptimeSetted()
    }

    override fun onSetSedentaryReply(bytes: ByteArray) {

    }

    override fun onSetLostFlagReply(bytes: ByteArray) {

    }

    /**
     * @param selectedItemId identifiant du menu
     */
    private fun createFragments(selectedItemId: Int) {
        when (selectedItemId) {
            R.id.navigation_home -> {
                addHideFragment(myProfileFragment, R.id.main_container)
                addHideFragment(mSleepTimeFragment, R.id.main_container)
                addFragment(mHomeFragment, R.id.main_container)
                activeFragment = mHomeFragment
            }
            R.id.navigation_my_profile -> {
                addFragment(myProfileFragment, R.id.main_container)
                addHideFragment(mHomeFragment, R.id.main_container)
                addHideFragment(mSleepTimeFragment, R.id.main_container)
                activeFragment = myProfileFragment
            }
            R.id.navigation_sleep_time -> {
                addHideFragment(myProfileFragment, R.id.main_container)
                addHideFragment(mHomeFragment, R.id.main_container)
                addFragment(mSleepTimeFragment, R.id.main_container)
                activeFragment = mHomeFragment
            }
            else -> {
                addHideFragment(myProfileFragment, R.id.main_container)
                addHideFragment(mSleepTimeFragment, R.id.main_container)
                addFragment(mHomeFragment, R.id.main_container)
                activeFragment = mHomeFragment
            }
        }
    }

    /**
     * Hides the current fragment, shows the chosen one and records it as active; returning true
     * marks the item as selected, and unknown items return false.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                hideShowFragment(mHomeFragment, activeFragment!!)
                activeFragment = mHomeFragment
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_my_profile -> {
                hideShowFragment(myProfileFragment, activeFragment!!)
                activeFragment = myProfileFragment
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_sleep_time -> {
                hideShowFragment(mSleepTimeFragment, activeFragment!!)
                activeFragment = mSleepTimeFragment
                return@OnNavigationItemSelectedListener true
            }
        }
        return@OnNavigationItemSelectedListener false
    }

    /**
     * A commit after the state is saved throws IllegalStateException; the error is logged to
     * Crashlytics and the switch is skipped instead of crashing. addFragment and addHideFragment
     * below follow the same rule.
     */
    fun hideShowFragment(fragment: Fragment, fragmentToHide: Fragment) {
        try {
            val ft = supportFragmentManager.beginTransaction()
            ft.hide(fragmentToHide).show(fragment).commit()
        } catch (e: IllegalStateException) {
            Crashlytics.logException(e)
        }
    }

    fun addFragment(fragment: Fragment, containerId: Int) {
        try {
            val ft = supportFragmentManager.beginTransaction()
            ft.add(containerId, fragment).commit()
        } catch (e: IllegalStateException) {
            Crashlytics.logException(e)
        }
    }

    fun addHideFragment(fragment: Fragment, containerId: Int) {
        try {
            val ft = supportFragmentManager.beginTransaction()
            ft.add(containerId, fragment).hide(fragment).commit()
        } catch (e: IllegalStateException) {
            Crashlytics.logException(e)
        }
    }

    /**
     * Button handlers from here down pass the click to a fragment only when that fragment is
     * active; otherwise the click is ignored.
     */
    fun onShowPreviousMonthClicked(view: View) {
        if (activeFragment == mHomeFragment) mHomeFragment.onShowPreviousMonthClicked()
    }

    fun onShowNextMonthClicked(view: View) {
        if (activeFragment == mHomeFragment) mHomeFragment.onShowNextMonthClicked()
    }

    /**
     * The dialog is shown once; while it is already added, a repeated call only restarts the scan.
     */
    fun showConnectionDialog() {
        try {
            if (!bleConnectFragment.isAdded) bleConnectFragment.show(supportFragmentManager, "fragment_ble_connect")
            else bleManagerRX.restartScanConnection(false)
        } catch(e : Exception) {
            Crashlytics.logException(e)
        }
    }

    fun onChangeStartClicked(view: View) {
        if (activeFragment == mSleepTimeFragment) mSleepTimeFragment.onChangeStartClicked()
    }

    fun onChangeStopClicked(view: View) {
        if (activeFragment == mSleepTimeFragment) mSleepTimeFragment.onChangeStopClicked()
    }

    fun onSetGoalClicked(view: View) {
        if (activeFragment == mHomeFragment) mHomeFragment.onSetGoalClicked()
    }

    fun onSetAgeClicked(view: View) {
        if (activeFragment == myProfileFragment) myProfileFragment.onSetAgeClicked()
    }

    fun onSetHeightClicked(view: View) {
        if (activeFragment == myProfileFragment) myProfileFragment.onSetHeightClicked()
    }

    fun onSetWeightClicked(view: View) {
        if (activeFragment == myProfileFragment) myProfileFragment.onSetWeightClicked()
    }

    fun onSetStrideClicked(view: View) {
        if (activeFragment == myProfileFragment) myProfileFragment.onSetStrideClicked()
    }

    fun OnSaveProfileClicked(view: View) {
        if (activeFragment == myProfileFragment) myProfileFragment.OnSaveProfileClicked()
    }

    fun OnSaveSleepTimeClicked(view: View) {
        if (activeFragment == mSleepTimeFragment) mSleepTimeFragment.OnSaveSleepTimeClicked()
    }

    /**
     * The four detail dialogs are created with the activity and reused, each with its own tag.
     */
    fun onDetailsStepClicked(view: View) {
        detailsStepFragment.show(supportFragmentManager, "fragment_details_step")
    }

    fun onDetailsSleepClicked(view: View) {
        detailsSleepFragment.show(supportFragmentManager, "fragment_details_sleep")
    }

    fun onDetailsWalkedClicked(view: View) {
        detailsWalkFragment.show(supportFragmentManager, "fragment_details_walked")
    }

    fun onDetailsCaloriesClicked(view: View) {
        detailsCaloriesFragment.show(supportFragmentManager, "fragment_details_calories")
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // Runs the full Bluetooth check again on each return to the foreground, since settings may
        // have changed while paused.
        setBLE()
    }

    override fun onPause() {
        paused = true
        // A scan still running is disposed while the activity is in the background; onResume
        // starts it again through setBLE.
        if (bleManagerRX.isScanning()) bleManagerRX.dispose()
        super.onPause()
    }

    /**
     * Created with the other properties at construction, so it exists before onCreate schedules
     * refreshTask.
     */
    var timer = Timer()
    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
        timer.cancel()
    }

    var refreshTask = object : TimerTask() {
        override fun run() {
            Log.d(TAG, "run SchedulerTask")
            // Runs on the timer's thread; it fetches only the newest record, and only when
            // connected and the band reported at least one record.
            if (bleManagerRX.isConnected() && totalDays != 0)
                getActivity(totalDays-1, false)
        }
    }

}
