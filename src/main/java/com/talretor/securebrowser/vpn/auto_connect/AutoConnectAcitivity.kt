/*
 * Shows a switch for automatically connecting the VPN, the current Wi-Fi network's name, and a
 * list of trusted networks kept in UserPref. setUpdateTrustedNetworkList copies the stored names
 * into trustedNetworks, and TrustedAdapter displays that list. Each add (plus icon or undo) and
 * each remove (icon tap or swipe) writes to UserPref, reloads the list, hands the new list to the
 * adapter and redraws the current-network row through setDefaultLayout. The switch writes
 * autoConnect to UserPref and notifies AutoConnectHelper. onCreate must load the list before
 * setReferences, because setReferences already checks the current SSID against that list.
 */
package com.talretor.securebrowser.vpn.auto_connect

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.talretor.securebrowser.R
import com.talretor.securebrowser.custom_views.BaseTextview
import com.talretor.securebrowser.helpers.NativeHelper
import com.talretor.securebrowser.helpers.security.WifiSecurityHelper
import com.talretor.securebrowser.helpers.sharedpref.UserPref
import com.talretor.securebrowser.tracking.google_tracking.GoogleTrackers
import com.talretor.securebrowser.tracking.localytics.LocalyticsTrackers
import com.talretor.securebrowser.vpn.TalretorVPNApplication
import com.google.android.material.snackbar.Snackbar

/**
 * Also receives left swipes on list rows through RecyclerItemTouchHelperListener.onSwiped, with
 * the activity passed in as the listener in setAdapter.
 */
class AutoConnectAcitivity : AppCompatActivity(), RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    /**
     * Starts as the auto_connect string and is replaced by the "title" extra when start() supplies
     * one.
     */
    private var title: String = ""
    lateinit var tv_current_network: TextView
    /**
     * Rebuilt as a new ArrayList on every reload, so the adapter only sees fresh data after
     * notifyList hands it the new reference.
     */
    private var trustedNetworks = ArrayList<TrustedNetworks>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var cv_auto_connect:CoordinatorLayout
    private lateinit var tb_vpn_autoconect:SwitchCompat
    private lateinit var tv_trusted_network_msg:TextView
    private lateinit var tv_trusted:TextView
    private lateinit var iv_current_wifi:ImageView
    private lateinit var ll_obstraction:LinearLayout


    companion object {
        var instance: AutoConnectAcitivity? = null
        /**
         * Puts the title under the "title" extra, which setReferences reads back.
         */
        fun start(activity: Context, title: String) {
            val intent = Intent(activity, AutoConnectAcitivity::class.java)
            intent.putExtra("title", title)
            activity.startActivity(intent)

        }


    }
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A static reference to the latest instance, read in onSwiped for the background-state
        // call; it is cleared in onDestroy.
        instance = this
        // Must run before setReferences, whose onAutoConnectionChange call can reach
        // isTrustedNetwork and read this list.
        setUpdateTrustedNetworkList()
        setContentView(R.layout.activity_auto_connect)
        // Cleared in onDestroy only while it still points at this instance.
        NativeHelper.getInstnace().currentAcitvity = this
        setReferences()
        setAdapter()
        localytics()


        //when user autoconnect is on, we need to check and run this again
        val userPref = UserPref.getInstance()
        if(userPref.autoConnect){
            askForPermission()
        }
    }
    //for locating wifi
    private val MY_PERMISSIONS_REQUEST_LOCATION = 100

    /**
     * Requests ACCESS_FINE_LOCATION only when it is not already granted; the answer arrives in
     * onRequestPermissionsResult under request code 100.
     */
    private fun askForPermission(){
        if (ContextCompat.checkSelfPermission(this@AutoConnectAcitivity,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@AutoConnectAcitivity,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_REQUEST_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_LOCATION -> {
                // An empty grantResults array means the request was cancelled, and it is handled
                // the same way as a denial.
                if (grantResults.isNotEmpty()
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission reported as granted, re-check it before staying on this screen.
                    if (ContextCompat
                                    .checkSelfPermission(this,
                                            Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                        onClickBack()
                        Toast.makeText(this,"Please provide the location permission to proceed",Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // if permission denied, leave the screen.
                        onClickBack()
                        Toast.makeText(this,"Please provide the location permission to proceed",Toast.LENGTH_SHORT).show()
                }
                // Other request codes fall through to the super call alone.
                return
            }
        }
    }

    private fun localytics() {
        LocalyticsTrackers.setAuto_Connect_Page()
        GoogleTrackers.setSSettingsVPN()
    }

    /**
     * Blank entries are skipped, and duplicates are kept as stored; for example, stored ["Home",
     * "", "Office"] gives two items.
     */
    private fun setUpdateTrustedNetworkList() {
        trustedNetworks = ArrayList<TrustedNetworks>()
        val userPref = UserPref.getInstance()
        val trustedList= userPref.trustedNetworks
        if(trustedList.size!= 0){
            for (item: String in trustedList){
                if(!TextUtils.isEmpty(item))
                    trustedNetworks.add(TrustedNetworks(item))
            }
        }else{
            trustedNetworks = ArrayList<TrustedNetworks>()
        }


    }




    /**
     * Reads the stored autoConnect value and redraws through runOnUiThread, so it may be called
     * from any thread.
     */
    fun setDefaultLayoutOutside(){
        runOnUiThread {
            val userPref = UserPref.getInstance()
            setDefaultLayout(userPref.autoConnect)

        }

    }


    private fun setReferences() {
        title = getString(R.string.auto_connect)
        if (intent.hasExtra("title"))
            title = intent.getStringExtra("title")
        findViewById<View>(R.id.ll_back).setOnClickListener { onClickBack() }
        val tv_title: BaseTextview = findViewById(R.id.tv_title)

        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._6sdp))
        tv_title.setText(title.toUpperCase())
        recyclerView= findViewById(R.id.rv_menu_list)
        cv_auto_connect =findViewById(R.id.cv_auto_connect)
        tb_vpn_autoconect = findViewById(R.id.tb_vpn_autoconect)
        tv_trusted_network_msg = findViewById(R.id.tv_trusted_network_msg)
        val tv_label_current_network: TextView = findViewById(R.id.tv_label_current_network)
        tv_current_network = findViewById(R.id.tv_current_network)
        tv_trusted =findViewById(R.id.tv_trusted)
        iv_current_wifi =findViewById(R.id.iv_current_wifi)
        val tv_label_trusted_network: TextView = findViewById(R.id.tv_label_trusted_network)
        ll_obstraction=findViewById(R.id.ll_obstraction)
        tv_label_current_network.setTypeface(null, Typeface.BOLD);
        tv_label_trusted_network.setTypeface(null, Typeface.BOLD);



        // The switch is set before its listener is attached below, so this initial state does not
        // trigger onAutoConnectionChange.
        val userPref = UserPref.getInstance()
         if(userPref.autoConnect){
             tb_vpn_autoconect.isChecked=true

         }else{
             tb_vpn_autoconect.isChecked=false

         }
        tb_vpn_autoconect.setOnCheckedChangeListener { buttonView, isChecked ->
            onAutoConnectionChange(isChecked,true)

        }
        val userPref2 = UserPref.getInstance()
        // Passing false draws the layout, stores the same value, logs it and notifies the helper
        // without asking for location; onCreate makes its own permission request.
        onAutoConnectionChange(userPref2.autoConnect,false)
    }

    /**
     * Location is requested only when the user switches it on. The tracker receives "On" or "Off",
     * and the new value is stored in UserPref before the layout is redrawn and AutoConnectHelper
     * is told about the change.
     */
    private fun onAutoConnectionChange(isChecked: Boolean, fromToggleClick: Boolean) {
        if(fromToggleClick && isChecked)
            askForPermission()
        val value = HashMap<String, String>()
        if (isChecked)
            value.put("value", "On")
         else value.put("value", "Off")

            LocalyticsTrackers
                    .setAuto_Connect_Change(value)

        val userPref = UserPref.getInstance()
        userPref.setAutoConnect(isChecked)
       setDefaultLayout(isChecked)
        //notify auto connect helper of the change
        AutoConnectHelper.instance.whenStatusChanged(this);

    }

    /**
     * There are three outcomes. A trusted SSID shows the badge, an untrusted SSID shows an active
     * plus icon that adds it, and no Wi-Fi or an empty SSID shows the placeholder text. In that
     * last case the click listener is replaced with an empty one, so an add listener bound to an
     * earlier network cannot fire.
     */
    private fun updateCurrentNetwork() {
        if(WifiSecurityHelper.getInstance().isWifiNetwork(this)){
            val ssid = WifiSecurityHelper.getInstance().getSsid(this)
            if(!TextUtils.isEmpty(ssid)) {
                tv_current_network.setText(ssid)
                // The match trims the stored name but not the SSID returned by WifiSecurityHelper.
                if(isTrustedNetwork(ssid)){
                    tv_trusted.visibility =View.VISIBLE
                    iv_current_wifi.visibility =View.GONE
                }else {
                    tv_trusted.visibility =View.GONE
                    iv_current_wifi.visibility =View.VISIBLE
                    iv_current_wifi.setImageResource(R.drawable.icon_plus_enabled)
                    iv_current_wifi.setOnClickListener {
                        onAddNetworkToTrusted(ssid)
                    }


                }

            }else{
                tv_current_network.setText(getString(R.string.no_network_detected))
                iv_current_wifi.setImageResource(R.drawable.icon_plus_disabled)
                tv_trusted.visibility =View.GONE
                iv_current_wifi.visibility =View.VISIBLE
                iv_current_wifi.setOnClickListener {

                }

            }
        }else{
            tv_current_network.setText(getString(R.string.no_network_detected))
            iv_current_wifi.setImageResource(R.drawable.icon_plus_disabled)
            tv_trusted.visibility =View.GONE
            iv_current_wifi.visibility =View.VISIBLE
            iv_current_wifi.setOnClickListener {

            }
        }
    }



    /**
     * Keeps the switch in step with the value passed in. When that value is off, the network is
     * not queried and the row shows the placeholder with the disabled icon.
     */
    private fun setDefaultLayout(autoConnect: Boolean) {
        runOnUiThread {
            tb_vpn_autoconect.isChecked=autoConnect
            if(autoConnect) {
                ll_obstraction.visibility =View.GONE
                updateCurrentNetwork()
            }else{
                ll_obstraction.visibility =View.VISIBLE
                //disabled wifi
                tv_current_network.setText(getString(R.string.no_network_detected))
                iv_current_wifi.setImageResource(R.drawable.icon_plus_disabled)
                tv_trusted.visibility =View.GONE
                iv_current_wifi.visibility =View.VISIBLE
            }


        }

    }


    private fun onAddNetworkToTrusted(ssid: String) {
        // This check keeps a second copy of a name out of UserPref, and the list is reloaded
        // either way.
        if(!isTrustedNetwork(ssid)){
            val userPref = UserPref.getInstance()
            userPref.addTrustedNetwork(ssid)
        }


        setUpdateTrustedNetworkList()
        // setUpdateTrustedNetworkList created a new list object, so the adapter must be pointed at
        // it through notifyList.
        var adapter=recyclerView.adapter as TrustedAdapter
        adapter.notifyList(trustedNetworks)
        // If the added SSID is the current network, this redraw swaps the plus icon for the
        // trusted badge.
        setDefaultLayout(UserPref.getInstance().autoConnect)


    }

    /**
     * Removes by name with no check that the name is stored; whatever UserPref does with a missing
     * name decides the result.
     */
    private fun onRemoveNetworkFromTrusted(ssid: String) {
        val userPref = UserPref.getInstance()
        userPref.removeTrustedNetwork(ssid)

        setUpdateTrustedNetworkList()
        var adapter=recyclerView.adapter as TrustedAdapter
        adapter.notifyList(trustedNetworks)
        // The stored setting decides whether the current-network row shows; the trust badge
        // depends on the reloaded list.
        setDefaultLayout(userPref.autoConnect)
        //notify auto connect helper of the change
        AutoConnectHelper.instance.whenStatusChanged(this);

    }

    /**
     * Created while the activity is constructed on the main thread, so the posted runnable runs on
     * the main looper.
     */
    private val resumeHandler = Handler()

    override fun onResume() {
        super.onResume()
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this, false)
        // Repeats the foreground flag 1000 ms later; onStop cancels it, so it cannot overwrite the
        // background flag set there.
        resumeHandler.postDelayed(object : Runnable {
            override fun run() {
                TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this@AutoConnectAcitivity, false)
            }
        }, 1000)
    }




    override fun onStop() {
        super.onStop()
        // Pending callbacks are cleared before the app is marked as in the background, so the
        // delayed runnable cannot undo that.
        resumeHandler.removeCallbacksAndMessages(null)
        TalretorVPNApplication.getInstance().setIsMyAppInBackGround(this, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity checks keep a newer instance's references from being cleared when an older
        // one is destroyed.
        if (instance === this) instance = null
        if (NativeHelper.getInstnace().currentAcitvity === this) NativeHelper.getInstnace().currentAcitvity = null

    }

    private fun onClickBack() {
        onBackPressed()
    }

    /**
     * Linear scan with a case-sensitive comparison; stored " Home " matches SSID "Home", but
     * stored "Home" does not match " Home".
     */
    private  fun isTrustedNetwork(ssid: String): Boolean {
        for(trust in trustedNetworks){
            if(trust.name.trim().equals(ssid)){
                return true
            }
        }
        return false
    }



    override fun onBackPressed() {
        // Result code 15 is set before super.onBackPressed finishes the activity, and the slide
        // transition is applied after it.
        setResult(15)
        super.onBackPressed()
        overridePendingTransition(R.anim.enter_from_left, R.anim.enter_to_right)
    }



    class TrustedNetworks(var name: String)
    /**
     * Takes the activity itself as context so row clicks and swipes can call its private add and
     * remove methods.
     */
    class TrustedAdapter(val context: AutoConnectAcitivity, var listOfTrustedNetwork: ArrayList<TrustedNetworks>) : RecyclerView.Adapter<TrustedAdapter.TrustedAdapterHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TrustedAdapterHolder {
            var v = LayoutInflater.from(context)
                    .inflate(R.layout.view_safe_wifi_item, parent, false)
             return TrustedAdapterHolder(v)
        }

        override fun onBindViewHolder(holder: TrustedAdapterHolder, position: Int) {
            holder.ssid?.setText(listOfTrustedNetwork.get(position).name)
            holder.ssidToggle?.setTag(listOfTrustedNetwork.get(position))
            // The position is captured at bind time; notifyDataSetChanged after each change
            // rebinds every row, so positions stay current.
            holder.ssidToggle?.setOnClickListener {
                context.onRemoveNetworkFromTrusted(listOfTrustedNetwork.get(position).name)
            }

        }

        /**
         * Also sets the visibility of the trusted-network message: shown while at least one item
         * exists and hidden when the list is empty.
         */
        override fun getItemCount(): Int {
            if (listOfTrustedNetwork.size==0) {
                context.tv_trusted_network_msg.visibility =View.GONE
                return 0
            }

            context.tv_trusted_network_msg.visibility =View.VISIBLE
            return listOfTrustedNetwork.size
        }

         class TrustedAdapterHolder(view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Fields are nullable because findViewById returns null when the row layout lacks the
             * id.
             */
            val ssid: TextView? = view.findViewById(R.id.tv_wifi)
            val ssidToggle: ImageView? = view.findViewById(R.id.iv_wifi)
             var viewBackground: RelativeLayout? = view.findViewById(R.id.view_background)
             var viewForeground: RelativeLayout? = view.findViewById(R.id.view_foreground)
        }
        fun notifyList(listOfTrustedNetwork: ArrayList<TrustedNetworks>){
            this.listOfTrustedNetwork=listOfTrustedNetwork
            notifyDataSetChanged()
        }




        /**
         * Removal is keyed by name through the activity, which reloads the list and calls
         * notifyList.
         */
        fun removeItem(position: Int,name:String) {
            context.onRemoveNetworkFromTrusted(name)
        }

        /**
         * Re-adds by name through onAddNetworkToTrusted, with the same duplicate check as the plus
         * icon.
         */
        fun restoreItem(item: TrustedNetworks, position: Int) {
            context.onAddNetworkToTrusted(item.name)

        }



    }

    private fun setAdapter() {
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        recyclerView.setItemAnimator(DefaultItemAnimator())
        // Built with 0 and ItemTouchHelper.LEFT, with this activity as the listener that receives
        // onSwiped.
        val itemTouchHelperCallback = RecyclerItemTouchHelper(0, ItemTouchHelper.LEFT, this)
        ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(recyclerView)
        // Starts with the list loaded in onCreate; later changes arrive through notifyList.
        recyclerView.adapter=TrustedAdapter(this,trustedNetworks)

    }

    /**
     * The name, item and index are read before removeItem, because removal reloads and replaces
     * trustedNetworks. deletedItem stays usable for undo because it is the object from the old
     * list.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int) {
        if (viewHolder is TrustedAdapter.TrustedAdapterHolder) {
            // get the removed item name to display it in snack bar
            val name = trustedNetworks.get(viewHolder.adapterPosition).name

            // backup of removed item for undo purpose
            val deletedItem = trustedNetworks.get(viewHolder.adapterPosition)
            val deletedIndex = viewHolder.adapterPosition

            // remove the item from the trusted networks
            TalretorVPNApplication.getInstance().setIsMyAppInBackGround(instance, false)
            (recyclerView.adapter as TrustedAdapter).removeItem(viewHolder.adapterPosition,name)

            // showing snack bar with Undo option
            val snackbar = Snackbar.make(cv_auto_connect, "${name} removed from ${getString(R.string.trusted_network)}", Snackbar.LENGTH_LONG)
            // Runs later, only if the user taps undo while the long snackbar is still showing, and
            // re-adds the name through restoreItem.
            snackbar.setAction(getString(R.string.undo)) {
                (recyclerView.adapter as TrustedAdapter).restoreItem(deletedItem, deletedIndex)
            }
            snackbar.setActionTextColor(Color.YELLOW)
            snackbar.show()
        }
    }



}
