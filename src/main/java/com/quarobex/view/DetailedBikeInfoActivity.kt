/*
 * Shows one product's details, images and engine sounds for a bike, and plays a chosen sound. On
 * every resume, an RxJava callable fetches the product rows on an io thread. On the main thread,
 * the same list is then handed to two AsyncTasks, DownloadSounds and UiUpdateCall. Each task reads
 * images or sounds for productID from DBAdapter, or downloads them when none are stored and a
 * connection was reported, saving them back only if every download succeeded. The tasks then fill
 * the pager, dots, text views and sound list. The tasks share the activity's fields, and each
 * signals completion through bolAsyncSounds or bolAsyncImage. Clicks toggle the info panel, the
 * sound list, a buy-now link dialog and MediaPlayer playback.
 */
package com.quarobex.view

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.quarobex.sounds.R
import com.quarobex.sounds.utils.CommonUtils
import com.quarobex.vancehines.adapters.DBAdapter
import com.quarobex.vancehines.adapters.DialogListAdapter
import com.quarobex.vancehines.adapters.SoundListAdapter
import com.quarobex.vancehines.adapters.ViewPagerAdapter
import com.quarobex.vancehines.host.FetchDataFromServer
import com.quarobex.vancehines.models.BikeList

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import timber.log.Timber

/**
 * The activity is its own click, list-row and page-change listener. onClick dispatches by view id,
 * and onItemClick by row position in the sound list. Shared state lives in fields declared at the
 * top and bottom of the class body.
 */
class DetailedBikeInfoActivity : Activity(), View.OnClickListener, AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

    /**
     * Null until a sound row is picked; onPause, onStop and onBackPressed release it and set it
     * back to null, so every playback control checks for null first.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Starts as the intent extra and is later replaced by the response's model value in
     * UiUpdateCall.onPostExecute.
     */
    var bikeCategory: String? = null
    /**
     * Counts successful image decodes within one download pass; UiUpdateCall compares it with the
     * number of URLs before saving to the DB.
     */
    var imageCounter = 0
    /**
     * Same role as imageCounter but for sounds. getAudioBlob sets it to 100 on failure, so for
     * ordinary URL counts the equality check fails and nothing is cached.
     */
    var soundCounter = 0
    /**
     * Set by each task at the end of its doInBackground and reset only in onCreate; both
     * onPostExecute methods read the pair.
     */
    var bolAsyncImage: Boolean = false
    var bolAsyncSounds: Boolean = false
    /**
     * Holds the product fetch so onStop can dispose it before its subscriber touches a stopped
     * activity.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Written on the io thread by the onResume callable; both tasks read it afterwards to choose
     * between downloading and reading the DB.
     */
    var isInternetPresent: Boolean = false

    /**
     * Resets the shared state, reads the intent extras, sets fonts and wires listeners. Loading is
     * left to onResume. Any exception is logged, and the steps after it are skipped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detailed_bike_info)
        try {
            //Declaring Context
            context = applicationContext
            searchShow = true
            bolAsyncSounds = false
            bolAsyncImage = false
            bikeProductDetailsList = ArrayList<BikeList>()
            bikeModelsOfflineSearchList = ArrayList<BikeList>()
            //Font Typeface
            (findViewById<View>(R.id.tvBikeCategory) as TextView).typeface = CommonUtils.changeFontBoldStyle(this)
            (findViewById<View>(R.id.tvBikeName) as TextView).typeface = CommonUtils.changeFontBoldStyle(this)
            (findViewById<View>(R.id.tvProductInfo) as TextView).typeface = CommonUtils.changeFontRegularStyle(this)
            (findViewById<View>(R.id.tvTuckerID) as TextView).typeface = CommonUtils.changeFontRegularStyle(this)
            (findViewById<View>(R.id.tvPrice) as TextView).typeface = CommonUtils.changeFontRegularStyle(this)
            (findViewById<View>(R.id.btnView) as Button).typeface = CommonUtils.changeFontRegularStyle(this)
            (findViewById<View>(R.id.btnBuyNow) as Button).typeface = CommonUtils.changeFontRegularStyle(this)
            (findViewById<View>(R.id.btn_select_sound) as Button).typeface = CommonUtils.changeFontRegularStyle(this)
            (findViewById<View>(R.id.tv_select_sound) as TextView).typeface = CommonUtils.changeFontBoldStyle(this)
            // Stays false until the fetch callable in onResume overwrites it.
            this.isInternetPresent = false
            productInfobuilder = StringBuilder()
            descriptionbuilder = StringBuilder()
            // viewTag true means the info panel is closed, so the next btnView click opens it.
            viewTag = true
            buyNowColorTag = true
            // true means the music stream is audible; btnVolume flips it while a sound plays.
            volControlShow = true
            bikeName = intent.getStringExtra("BikeName")
            bikeCategory = intent.getStringExtra("BikeCategory")
            // Example: no BikeCategory extra, or the value "SEARCH", gives the header "SEARCH
            // RESULT" until the response replaces it.
            if (bikeCategory == null || bikeCategory == "SEARCH") {
                bikeCategory = "SEARCH RESULT"
            }
            // productID is the key for every DBAdapter image and sound lookup and for the product
            // query.
            productID = intent.getStringExtra("productID")


            //Audio Manager
            audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

            (findViewById<View>(R.id.btn_back) as ImageButton).setOnClickListener { finish() }

            (findViewById<View>(R.id.btnView) as Button).setOnClickListener(this)

            (findViewById<View>(R.id.btnPlay) as ImageButton).setOnClickListener(this)

            (findViewById<View>(R.id.btnVolume) as ImageButton).setOnClickListener(this)

            (findViewById<View>(R.id.list_btn_hide) as ImageButton).setOnClickListener(this)

            (findViewById<View>(R.id.btn_select_sound) as Button).setOnClickListener(this)

            (findViewById<View>(R.id.btnBuyNow) as Button).setOnClickListener(this)

            (findViewById<View>(R.id.sound_list_view) as ListView).onItemClickListener = this

            (findViewById<View>(R.id.pager) as ViewPager).addOnPageChangeListener(this)


        } catch (e: Exception) {
            // A failure here, such as a cast on a missing view, only logs, leaving later listeners
            // unset.
            Timber.d(e)
        }

    }


    /**
     * Runs on each return to the foreground, so the fetch and both tasks start again every time,
     * and controls are reset to their idle look.
     */
    override fun onResume() {
        super.onResume()
        // Hidden again only in UiUpdateCall.onPostExecute's finally block.
        findViewById<View>(R.id.progress_bar).visibility = View.VISIBLE
        // The callable runs on an io thread and the result is applied on the main thread. It also
        // sets isInternetPresent before either task reads it.
        val disposable = Observable.fromCallable {
            val fetchData = FetchDataFromServer(this@DetailedBikeInfoActivity)
            // The connectivity result is stored before the tasks start, since both branch on it.
            isInternetPresent = fetchData.isInternetPresent

            val productDetails = "https://sounds.example/php/sounds.php?method=productDetails&id=$productID"
            bikeProductDetailsList = fetchData.productDetails(productDetails, bikeCategory, bikeName, productID)
            // RxJava 2 fromCallable cannot emit null, so a null result becomes an empty list,
            // which the subscriber then treats as no data.
            bikeProductDetailsList ?: ArrayList<BikeList>()
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { bikeModelsProductDetailsList ->
                    if (bikeModelsProductDetailsList != null && bikeModelsProductDetailsList.size > 0) {
                        // execute() queues both tasks on AsyncTask's default serial executor, with
                        // the sounds task queued first; both receive the same list.
                        asyncSounds = DownloadSounds().execute(bikeModelsProductDetailsList) as DownloadSounds
                        asyncImagesAndDetails = UiUpdateCall().execute(bikeModelsProductDetailsList) as UiUpdateCall
                    } else {
                        // With an empty list neither task runs, so the flags and lists stay as
                        // they were.
                        CommonUtils.showAlertDialog(this@DetailedBikeInfoActivity, R.string.no_db_data_connect_internet, R.string.no_db_data_connect_internet_msg)
                    }
                }

        // Registered so onStop's clear() can dispose the subscription.
        compositeDisposable.add(disposable)

        // onPause has already released any player, so this only drops a stale reference.
        if (mediaPlayer != null) {
            mediaPlayer = null
        }
        // Restores the music stream to 14 on each resume, undoing a mute left by btnVolume.
        audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0)
        (findViewById<View>(R.id.btnPlay) as ImageButton).setBackgroundResource(R.drawable.play)
        (findViewById<View>(R.id.btnVolume) as ImageButton).setBackgroundResource(R.drawable.volume)
        (findViewById<View>(R.id.btn_select_sound) as Button).setText(R.string.select_sound)
        (findViewById<View>(R.id.btn_select_sound) as Button).setBackgroundResource(R.drawable.rounded_corner_red_btn)

    }


    /**
     * Button action handler
     *
     * @param view view
     */
    override fun onClick(view: View) {

        when (view.id) {
            // Has an effect only while a sound is playing; otherwise the click does nothing.
            R.id.btnVolume -> if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {

                    // Mute branch: sets the music stream to 0 and installs a completion listener
                    // that restores 14 and the icons when the clip ends.
                    if (volControlShow) {
                        volControlShow = false
                        view.tag = volControlShow
                        (findViewById<View>(R.id.btnVolume) as ImageButton).setBackgroundResource(R.drawable.mute)
                        audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)

                        // setOnCompletionListener keeps one listener, so this replaces the one
                        // btnPlay installed.
                        mediaPlayer!!.setOnCompletionListener {
                            findViewById<View>(R.id.btnVolume)?.setBackgroundResource(R.drawable.volume)
                            audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0)
                            (findViewById<View>(R.id.btnPlay) as ImageButton).setBackgroundResource(R.drawable.play)
                        }
                    } else {
                        (findViewById<View>(R.id.btnVolume) as ImageButton).setBackgroundResource(R.drawable.volume)
                        // Unmute branch: restores volume now, so the completion listener installed
                        // below only resets icons.
                        volControlShow = true
                        view.tag = volControlShow
                        audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0)
                        mediaPlayer!!.setOnCompletionListener {
                            findViewById<View>(R.id.btnVolume)?.setBackgroundResource(R.drawable.volume)
                            (findViewById<View>(R.id.btnPlay) as ImageButton).setBackgroundResource(R.drawable.play)
                        }
                    }
                }
            }
            // Toggles pause and start. Before a row is picked mediaPlayer is null, and an alert
            // asks for a sound.
            R.id.btnPlay -> if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    mediaPlayer!!.pause()
                    (findViewById<View>(R.id.btnPlay) as ImageButton).setBackgroundResource(R.drawable.play)
                } else {
                    // playMp3 already called prepare(), so start() can begin playback directly.
                    mediaPlayer!!.start()
                    (findViewById<View>(R.id.btnPlay) as ImageButton).setBackgroundResource(R.drawable.pause)
                    // Reinstalled on each start, so a clip muted through btnVolume gets volume 14
                    // back when it finishes.
                    mediaPlayer!!.setOnCompletionListener {
                        (findViewById<View>(R.id.btnPlay) as ImageButton).setBackgroundResource(R.drawable.play)
                        audioManager!!.setStreamVolume(AudioManager.STREAM_MUSIC, 14, 0)
                        findViewById<View>(R.id.btnVolume)?.setBackgroundResource(R.drawable.volume)
                    }

                }
            } else {
                CommonUtils.showAlertDialog(this, R.string.alert, R.string.select_sound_msg)
            }
            // Opening the info panel closes the sound list if it is shown; viewTag then flips so
            // the next click closes it.
            R.id.btnView -> if (viewTag) {
                if ((findViewById<View>(R.id.soundLayout) as LinearLayout).isShown) {
                    (findViewById<View>(R.id.soundLayout) as LinearLayout).visibility = View.GONE
                    findViewById<View>(R.id.btn_select_sound)?.setBackgroundResource(R.drawable.rounded_corner_black_btn)
                }
                (findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).visibility = View.VISIBLE
                (findViewById<View>(R.id.btnView) as Button).setBackgroundResource(R.drawable.rounded_corner_red_btn)
                viewTag = false
                view.tag = viewTag
            } else {
                (findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).visibility = View.GONE
                (findViewById<View>(R.id.btnView) as Button).setBackgroundResource(R.drawable.rounded_corner_black_btn)
                viewTag = true
                view.tag = viewTag
            }
            // Buy now first closes the info panel and resets viewTag.
            R.id.btnBuyNow -> {
                if ((findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).isShown) {
                    (findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).visibility = View.GONE
                    (findViewById<View>(R.id.btnView) as Button).setBackgroundResource(R.drawable.rounded_corner_black_btn)
                    viewTag = true
                    view.tag = viewTag
                }

                // buyNowCount comes from the last product row. At zero or below, the button is
                // hidden and btnView is pinned to the right edge.
                if (buyNowCount <= 0) {
                    (findViewById<View>(R.id.btnBuyNow) as Button).visibility = View.GONE
                    // The cast assumes btnView sits in a RelativeLayout.
                    val layoutParams = findViewById<Button>(R.id.btnView)?.layoutParams as RelativeLayout.LayoutParams
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    (findViewById<View>(R.id.btnView) as Button).layoutParams = layoutParams;
                } else {
                    // Otherwise shows a dialog listing arrayBuyNowLinks, filled in
                    // UiUpdateCall.onPostExecute.
                    findViewById<View>(R.id.btnBuyNow)?.setBackgroundResource(R.drawable.rounded_corner_red_btn)
                    val alertDialogBuilder = AlertDialog.Builder(this)
                    val inflater = layoutInflater
                    val dialogView = inflater.inflate(R.layout.list_view_layout, null) as View
                    alertDialogBuilder.setView(dialogView)
                    alertDialogBuilder.setIcon(R.drawable.alert_logo)
                    alertDialogBuilder.setTitle("You have")
                    // Not cancelable, so back or outside taps do not close it; the Cancel button
                    // does, and it resets the button background.
                    alertDialogBuilder.setCancelable(false)

                    val listView = dialogView.findViewById<View>(R.id.listview_category) as ListView
                    listView.adapter = DialogListAdapter(this, arrayBuyNowLinks)

                    alertDialogBuilder.setNeutralButton("Cancel") { dialog, id ->
                        dialog.cancel()
                        findViewById<View>(R.id.btnBuyNow)?.setBackgroundResource(R.drawable.rounded_corner_black_btn)
                    }

                    listView.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                            val intent = Intent(Intent.ACTION_VIEW)
                            // position indexes arrayBuyNowLinks, the same list the adapter shows.
                            // Each link opens through ACTION_VIEW.
                            intent.data = Uri.parse(arrayBuyNowLinks[position])
                            startActivity(intent)

                        }
                    }
                    alertDialogBox = alertDialogBuilder.create()
                    alertDialogBuilder.show()
                }

            }
            R.id.list_btn_hide -> (findViewById<View>(R.id.soundLayout) as LinearLayout).visibility = View.GONE
            // Opening the sound list closes the info panel and resets viewTag, so btnView opens it
            // again next time.
            R.id.btn_select_sound -> {
                if ((findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).isShown) {
                    (findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).visibility = View.GONE
                    (findViewById<View>(R.id.btnView) as Button).setBackgroundResource(R.drawable.rounded_corner_black_btn)
                    viewTag = true
                    view.tag = viewTag
                }
                (findViewById<View>(R.id.soundLayout) as LinearLayout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * position indexes both bikeSoundsArrayList and soundName, so row 0 shows "IDLE", row 1 "PASS
     * BY", row 2 "TAKE OFF". The old player is released before a new one is prepared; any
     * exception is logged.
     */
    override fun onItemClick(adapterView: AdapterView<*>?, view: View, position: Int, id: Long) {
        try {
            //Display Sound Name On Click
            val bikeModels = bikeSoundsArrayList[position]
            sApplySound = bikeModels.sounds_name

            (findViewById<View>(R.id.soundLayout) as LinearLayout).visibility = View.GONE
            findViewById<View>(R.id.btn_select_sound)?.setBackgroundResource(R.drawable.rounded_corner_black_btn)
            (findViewById<View>(R.id.btn_select_sound) as Button).setText(soundName[position])
            if (mediaPlayer != null) {
                mediaPlayer?.release()
            }

            (findViewById<View>(R.id.btnPlay) as ImageButton).setBackgroundResource(R.drawable.play)
            // encode_sounds holds raw MP3 bytes, either from getAudioBlob or read back from the
            // DB.
            val mp3File = bikeModels.encode_sounds
            //Creating object of Media Player class for execution of mp3 binary data
            mediaPlayer = MediaPlayer()
            // playMp3 prepares the player but does not start it; playback waits for btnPlay.
            playMp3(mp3File)

        } catch (e: Exception) {
            Timber.d(e)
        }

    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * Rebuilds the dots on each page change: one ImageView per image, black for the selected page.
     * Example: 3 images, pos 1 gives grey, black, grey.
     */
    override fun onPageSelected(pos: Int) {
        if ((findViewById<View>(R.id.page_indicator_layout) as LinearLayout).drawableState != null) {
            (findViewById<View>(R.id.page_indicator_layout) as LinearLayout).removeAllViews()
        }
        for (i in bikeImagesArrayList.indices) {
            val img = ImageView(context)
            if (pos == i) {
                img.setImageResource(R.drawable.black_cricle)
            } else {
                img.setImageResource(R.drawable.grey_cricle)
            }
            img.setPadding(5, 0, 5, 0)
            (findViewById<View>(R.id.page_indicator_layout) as LinearLayout).addView(img)
        }
    }

    /**
     * Writes the bytes to a fixed file in the cache directory, points the player at it and
     * prepares synchronously on the caller's thread. Only IOException is caught here; a null array
     * throws NullPointerException, which onItemClick's catch logs.
     */
    fun playMp3(mp3SoundByteArray: ByteArray?) {
        try {
            // create temp file that will hold byte array
            val tempMp3 = File(context!!.cacheDir.toString() + "/" + "musicfile" + ".mp3")
            val fos = FileOutputStream(tempMp3)
            fos.write(mp3SoundByteArray!!)
            fos.close()

            // Each selection reuses the same path and overwrites the previous clip; the old player
            // is released beforehand in onItemClick.
            mediaPlayer!!.setDataSource(context!!.cacheDir.toString() + "/" + "musicfile" + ".mp3")

            mediaPlayer!!.prepare()

        } catch (ex: IOException) {
            ex.printStackTrace()
        }

    }

    /**
     * Runs on DownloadSounds' background thread and collects the whole response in memory, 500
     * bytes per read. Success adds one to soundCounter; any exception sets 100 and returns null.
     */
    private fun getAudioBlob(audioURL: String): ByteArray? {
        val buffer = ByteArray(500)
        var len: Int
        val total = ByteArrayOutputStream(8192)
        try {
            val url = URL(audioURL)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            // Only a 2-second connect timeout is set; reads use the connection's default.
            connection.connectTimeout = 2000
            connection.connect()

            while (true) {
                len = connection.inputStream.read(buffer)
                // read returns -1 at end of stream; the loop also stops on a 0-length read.
                if (len <= 0) {
                    break
                }
                total.write(buffer, 0, len)
            }
            connection.inputStream.close()
            connection.disconnect()
            ++soundCounter

        } catch (e: Exception) {
            soundCounter = 100
            return null
        }

        return total.toByteArray()

    }

    /**
     * Downloads and decodes one image on UiUpdateCall's background thread, updating imageCounter
     * for the all-succeeded check.
     */
    fun getBitmapFromURL(src: String?): Bitmap? {
        val url: URL
        var bitmap: Bitmap? = null
        try {
            //get url of blob image from
            url = URL(src?.replace("http:", "https:"))
            //open connection to url
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connectTimeout = 2000
            //connect to the url
            connection.connect()


            val s = connection.inputStream
            //create bitmap image of stream(s)
            bitmap = BitmapFactory.decodeStream(s)
            s.close()
            connection.disconnect()
            // A null result from decodeStream, meaning the data could not be decoded, counts as a
            // failure, as an I/O error does.
            if (bitmap != null) ++imageCounter else imageCounter = 100

        } catch (e: IOException) {
            // An IOException, including a malformed or null URL, is treated as a failure. It sets
            // the 100 marker and returns null; other exceptions are not caught here.
            imageCounter = 100
            return null
        }

        return bitmap
    }


    /**
     * Compresses to JPEG at quality 100, then Base64 with DEFAULT flags, which inserts line
     * breaks. A null image throws at !!, the empty catch swallows it, and null is returned, so a
     * failed download yields an entry with a null image.
     */
    fun encodeTobase64(image: Bitmap?): String? {
        var encImage: String? = null
        try {
            val baos = ByteArrayOutputStream()
            image!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
            val b = baos.toByteArray()
            encImage = Base64.encodeToString(b, Base64.DEFAULT)
        } catch (e: Exception) {
        }

        return encImage
    }

    /**
     * Stops audio and disposes the product fetch, so a late result does not start tasks on a
     * stopped activity.
     */
    override fun onStop() {
        super.onStop()
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }

        compositeDisposable.clear()

    }

    /**
     * onPause and onStop have already released the player; this only clears the reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (mediaPlayer != null) {
            mediaPlayer = null
        }
    }

    /**
     * Releasing here stops audio on leaving the foreground. After resume, Play shows the
     * choose-sound alert until a row is picked again.
     */
    override fun onPause() {
        super.onPause()
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }

    /**
     * Back always stops playback. If the info panel or sound list is open, that panel is closed
     * instead of finishing.
     */
    override fun onBackPressed() {
        if (mediaPlayer != null) {
            mediaPlayer!!.release()
            mediaPlayer = null
        }
        if ((findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).isShown || (findViewById<View>(R.id.soundLayout) as LinearLayout).isShown) {
            // moveTaskToBack(false) moves the task only when this activity is the root of its
            // task; the panel is closed either way.
            moveTaskToBack(false)
            // If both panels are shown, only the info panel closes.
            if ((findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).isShown) {
                (findViewById<View>(R.id.linearLayoutInfo) as LinearLayout).visibility = View.GONE
                (findViewById<View>(R.id.btnView) as Button).setBackgroundResource(R.drawable.rounded_corner_black_btn)
                viewTag = true
            } else if ((findViewById<View>(R.id.soundLayout) as LinearLayout).isShown) {
                (findViewById<View>(R.id.soundLayout) as LinearLayout).visibility = View.GONE
            }
        } else {
            super.onBackPressed()
            finish()
        }


    }

    /**
     * UiUpdation async call
     */
    inner class UiUpdateCall : AsyncTask<List<BikeList>, Void, Void>() {
        /**
         * Set when a non-null list arrives; false makes onPostExecute show the no-data alert and
         * disable every control.
         */
        private var dataExist: Boolean = false

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Fills shared activity fields off the main thread; onPostExecute then reads them to build
         * the UI.
         */
        override fun doInBackground(vararg productDetails: List<BikeList>?): Void? {
            if (productDetails[0] != null) {
                dataExist = true
                val bike = productDetails[0]!![0]
                if (bike != null) {
                    // Only the first row's data_version is read, parsed with Double.valueOf.
                    current_dataVersion = java.lang.Double.valueOf(bike.data_version)
                }

                // Scalar fields are overwritten on every pass, so the last item wins.
                // productInfobuilder instead gains text for every item of this load.
                productInfobuilder!!.setLength(0)
                // Cleared so image strings from an earlier resume are not carried over.
                imageUrlViewPagerContent.clear()
                for (i in productDetails[0]!!.indices) {
                    // Each row's image field is a "|"-separated list of URLs.
                    imageUrlViewPagerContent.add(productDetails[0]!![i]?.image.toString())

                    respBikeName = productDetails[0]!![i].bikeName
                    respBikeCategory = productDetails[0]!![i].model
                    sDescription = productDetails[0]!![i].description
                    // Example: productID "P1" and dragID "D9" give "Product ID: P1\nParts/DragID:
                    // D9"; with several rows the entries follow one another.
                    productInfobuilder!!.append("Product ID: " + productDetails[0]!![i].productID + "\n")
                    sProductID = productDetails[0]!![i].productID
                    productInfobuilder!!.append("Parts/DragID: " + productDetails[0]!![i].dragID)
                    sTuckerID = "Tucker ID: " + productDetails[0]!![i].tuckerID
                    sPrice = "MSRP $" + productDetails[0]!![i].price

                    val bikeList = productDetails[0]!![i]
                    if (bikeList != null) {
                        // Each row overwrites the count, so the last row decides whether Buy now
                        // is shown.
                        buyNowCount = Integer.valueOf(bikeList.buyNow)
                    } else {
                        buyNowCount = 0
                    }

                    sBuyNowLinks = productDetails[0]!![i].buyNowLinks
                }

                // After this loop sImages holds only the last entry's image string. Only that
                // entry's images are split and downloaded.
                for (i in imageUrlViewPagerContent.indices) {
                    sImages = imageUrlViewPagerContent[i]

                }
                // The fetched list is emptied at once, so the branches below start from an empty
                // list whatever the fetch returned.
                bikeImagesArrayList = DBAdapter.fetchImageArray(productID)
                bikeImagesArrayList.clear()

                // Downloads only when online and the DB holds no images for productID; every other
                // case reads the DB.
                if (isInternetPresent) {
                    if (DBAdapter.fetchImageArray(productID).isEmpty()) {
                        bikeImagesArrayList.clear()
                        // Splits on a literal "|", escaped because split takes a regex; "a|b"
                        // gives ["a", "b"].
                        val parts = sImages!!.split("\\|".toRegex(), 0).toTypedArray()

                        // Reset so the check below counts only this pass.
                        imageCounter = 0
                        for (i in parts.indices) {

                            val bitmapFromURL = getBitmapFromURL(parts[i])
                            val bitmapBase64 = encodeTobase64(bitmapFromURL)
                            val bikeImage = BikeList()
                            bikeImage.productID = sProductID
                            bikeImage.image = bitmapBase64
                            bikeImagesArrayList.add(bikeImage)

                            imageUrlViewPager.add(bitmapBase64)
                        }

                        // Example: 3 URLs that all decode leave the counter at 3, and the list is
                        // saved. If one fails, the counter jumps to 100 and grows from there, so
                        // nothing is saved.
                        if (imageCounter == parts.size) {
                            DBAdapter.bikeImagesUpdate(bikeImagesArrayList)
                        }

                        bikeImagesArrayList.clear()

                        // The pager shows what the DB returns for productID, not the list just
                        // downloaded.
                        bikeImagesArrayList = DBAdapter.fetchImageArray(productID)


                    } else {
                        bikeImagesArrayList.clear()
                        bikeImagesArrayList = DBAdapter.fetchImageArray(productID)

                    }
                } else {
                    bikeImagesArrayList.clear()
                    bikeImagesArrayList = DBAdapter.fetchImageArray(productID)
                }
                try {
                    // The flag is set only after the sleep; an interrupt logs and leaves it false.
                    Thread.sleep(1000)
                    bolAsyncImage = true
                } catch (e: Exception) {
                    Timber.d(e)
                }
            }

            return null
        }


        /**
         * Runs on the main thread. The finally block hides the progress bar whether the UI build
         * succeeds or throws.
         */
        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            try {
                try {
                    if (!dataExist) {
                        /*
                          no data found
                         */
                        CommonUtils.showAlertDialog(this@DetailedBikeInfoActivity, R.string.no_db_data_connect_internet, R.string.no_db_data_connect_internet_msg)
                        (findViewById<View>(R.id.btn_select_sound) as Button).isEnabled = false
                        (findViewById<View>(R.id.btnView) as Button).isEnabled = false
                        (findViewById<View>(R.id.btnPlay) as ImageButton).isEnabled = false
                        (findViewById<View>(R.id.btnVolume) as ImageButton).isEnabled = false
                        (findViewById<View>(R.id.btnBuyNow) as Button).isEnabled = false
                    } else {
                        viewPagerAdapter = ViewPagerAdapter(context, bikeImagesArrayList)
                        (findViewById<View>(R.id.pager) as ViewPager).adapter = viewPagerAdapter

                        // The links list is cleared before filling, so resuming does not duplicate
                        // dialog entries.
                        if (buyNowCount > 0) {
                            val buyNowBtn = findViewById<View>(R.id.btnBuyNow) as Button
                            buyNowBtn.visibility = View.VISIBLE
                            buyNowBtn.isClickable = true
                            val linksArray = sBuyNowLinks!!.split("\\|".toRegex(), 0).toTypedArray()
                            arrayBuyNowLinks.clear()

                            for (i in linksArray.indices) {
                                arrayBuyNowLinks.add(linksArray[i])
                            }
                        }
                        // Builds the dots with the first one black, matching the pager's starting
                        // page 0.
                        if ((findViewById<View>(R.id.page_indicator_layout) as LinearLayout).drawableState != null) {
                            (findViewById<View>(R.id.page_indicator_layout) as LinearLayout).removeAllViews()
                        }
                        for (i in bikeImagesArrayList.indices) {
                            val img = ImageView(context)
                            if (i == 0) {
                                img.setImageResource(R.drawable.black_cricle)
                            } else {
                                img.setImageResource(R.drawable.grey_cricle)
                            }
                            img.setPadding(5, 0, 5, 0)
                            (findViewById<View>(R.id.page_indicator_layout) as LinearLayout).addView(img)
                        }
                        // Skipped when the description is the literal text "null"; otherwise each
                        // "|"-part becomes its own TextView.
                        if (sDescription != "null") {

                            val dynamicInfoLayout = findViewById<View>(R.id.info_layout) as LinearLayout
                            dynamicInfoLayout.removeAllViews()
                            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                            val descriptionArray = sDescription!!.split("\\|".toRegex(), 0).toTypedArray()

                            val paint = Paint()
                            val textWidth = 300
                            for (value in descriptionArray) {
                                var modifiedDescriptionValue : String = value
                                // Parts measuring wider than 300 with a default Paint have their
                                // commas replaced by spaces.
                                if (paint.measureText(value) > textWidth) {
                                    val list = value.split("\\s")

                                    modifiedDescriptionValue = TextUtils.join(" ",list)
                                    modifiedDescriptionValue = modifiedDescriptionValue.replace(",", " ")

                                }

                                val txtProdInfo = TextView(context)

                                txtProdInfo.setTypeface(CommonUtils.changeFontRegularStyle(context))
                                txtProdInfo.setPadding(0, 1, 0, 1)
                                // Text size is applied in pixels taken straight from the dimension
                                // resource.
                                txtProdInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, context!!.resources.getDimensionPixelSize(R.dimen.text_small_size).toFloat())
                                txtProdInfo.setTextColor(resources.getColor(R.color.pureblack))
                                txtProdInfo.text = modifiedDescriptionValue
                                txtProdInfo.layoutParams = params

                                dynamicInfoLayout.addView(txtProdInfo)

                            }
                        }

                        // The header switches from the intent extras to the response values; a
                        // null value throws at !!, which is logged.
                        bikeName = respBikeName
                        bikeCategory = respBikeCategory
                        (findViewById<View>(R.id.tvBikeName) as TextView).text = bikeName!!.toUpperCase()
                        (findViewById<View>(R.id.tvBikeCategory) as TextView).text = bikeCategory!!.toUpperCase()
                        (findViewById<View>(R.id.tvProductInfo) as TextView).text = productInfobuilder
                        (findViewById<View>(R.id.tvTuckerID) as TextView).text = sTuckerID
                        (findViewById<View>(R.id.tvPrice) as TextView).text = sPrice
                        (findViewById<View>(R.id.buynow_yes_layout) as LinearLayout).visibility = View.VISIBLE
                    }

                    // Both tasks run this check, and the alert fires only from the one that sees
                    // both flags set. Each flag is set at the end of its own doInBackground; the
                    // sounds usually finish first, so this one also checks the sounds.
                    if (bolAsyncSounds && bolAsyncImage) {
                        if (bikeImagesArrayList.isEmpty() || bikeSoundsArrayList.isEmpty()) {
                            CommonUtils.showAlertDialog(this@DetailedBikeInfoActivity, R.string.no_connection_while_download, R.string.no_db_download_intrupted)
                            (findViewById<View>(R.id.btn_select_sound) as Button).isEnabled = false
                            (findViewById<View>(R.id.btnView) as Button).isEnabled = false
                            (findViewById<View>(R.id.btnPlay) as ImageButton).isEnabled = false
                            (findViewById<View>(R.id.btnVolume) as ImageButton).isEnabled = false
                            (findViewById<View>(R.id.btnBuyNow) as Button).isEnabled = false
                        }
                    }

                } catch (e: Exception) {
                    Timber.d(e)
                }

            } finally {
                findViewById<View>(R.id.progress_bar).visibility = View.GONE
            }

        }
    }

    /**
     * Async call for downloading sound files
     */
    inner class DownloadSounds : AsyncTask<List<BikeList>, Void, Void>() {
        /**
         * Set true when a non-null list arrives; onPostExecute then sets the sound adapter.
         */
        private var noDataFound: Boolean = false

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Reads the last row's "|"-separated sound URLs and, as in UiUpdateCall, downloads them
         * only when online and none are stored for productID.
         */
        override fun doInBackground(vararg bikeModelList: List<BikeList>?): Void? {
            if (bikeModelList[0] != null) {
                noDataFound = true

                for (k in bikeModelList[0]!!.indices) {
                    // Each row overwrites sSounds, so only the last row's sounds are used.
                    sSounds = bikeModelList[0]!![k].sounds
                }

                if (isInternetPresent) {

                    if (DBAdapter.fetchSoundArray(productID).isEmpty()) {
                        bikeSoundsArrayList.clear()
                        val soundsArray = sSounds!!.split("\\|".toRegex(), 0).toTypedArray()
                        soundCounter = 0
                        for (i in soundsArray.indices) {

                            val soundBlob = getAudioBlob(soundsArray[i])
                            val bikeModels = BikeList()
                            bikeModels.productID = productID
                            bikeModels.encode_sounds = soundBlob

                            when (i) {
                                // Names follow list position: 0 "IDLE", 1 "PASS BY", 2 "TAKE OFF";
                                // later positions get no name.
                                0 -> bikeModels.sounds_name = "IDLE"
                                1 -> bikeModels.sounds_name = "PASS BY"
                                2 -> bikeModels.sounds_name = "TAKE OFF"
                            }
                            bikeSoundsArrayList.add(bikeModels)
                        }

                        // Saved only when every download succeeded, e.g. 3 of 3. A failure sets
                        // soundCounter to 100, which skips the save.
                        if (soundCounter == soundsArray.size) {
                            DBAdapter.bikeSoundsUpdates(bikeSoundsArrayList)
                        }

                        bikeSoundsArrayList.clear()
                        // The list is replaced by the DB contents, so the sound list shows stored
                        // rows.
                        bikeSoundsArrayList = DBAdapter.fetchSoundArray(productID)
                        bolAsyncSounds = true
                    } else {
                        bolAsyncSounds = true
                        bikeSoundsArrayList.clear()
                        bikeSoundsArrayList = DBAdapter.fetchSoundArray(productID)
                    }
                } else {
                    // bolAsyncSounds is set on each branch that runs, but not when the list
                    // argument is null.
                    bolAsyncSounds = true
                    bikeSoundsArrayList.clear()
                    bikeSoundsArrayList = DBAdapter.fetchSoundArray(productID)
                }
            }

            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            super.onPostExecute(aVoid)
            try {
                // Checks only the sounds; UiUpdateCall's matching block checks images and sounds
                // together.
                if (bolAsyncSounds && bolAsyncImage) {
                    if (bikeSoundsArrayList.isEmpty()) {
                        CommonUtils.showAlertDialog(this@DetailedBikeInfoActivity, R.string.no_connection_while_download, R.string.no_db_download_intrupted)
                        (findViewById<View>(R.id.btn_select_sound) as Button).isEnabled = false
                        (findViewById<View>(R.id.btnView) as Button).isEnabled = false
                        (findViewById<View>(R.id.btnPlay) as ImageButton).isEnabled = false
                        (findViewById<View>(R.id.btnVolume) as ImageButton).isEnabled = false
                        (findViewById<View>(R.id.btnBuyNow) as Button).isEnabled = false
                    }

                }
                // The adapter is set whenever a list was passed, even when it turned out empty.
                if (noDataFound) {
                    val soundListAdapter = SoundListAdapter(this@DetailedBikeInfoActivity, bikeSoundsArrayList)
                    (findViewById<View>(R.id.sound_list_view) as ListView).adapter = soundListAdapter
                }

            } catch (e: Exception) {
                Timber.d(e)
            }

        }
    }

    fun productDetailsInfo(context: Context?, productDetails: ArrayList<BikeList>?) {}

    var productID: String? = null
    var searchShow: Boolean = false
    var volControlShow: Boolean = false

    /**
     * From the last row's buyNow field; above zero shows the Buy now button and its link dialog.
     */
    var buyNowCount: Int = 0
    var buyNowColorTag: Boolean = false
    var viewTag: Boolean = false
    var respBikeName: String? = null
    var respBikeCategory: String? = null
    var sDescription: String? = null
    var sSounds: String? = null
    var sTuckerID: String? = null
    var sPrice: String? = null
    var sProductID: String? = null
    var sBuyNowLinks: String? = null
    var sApplySound: String? = null
    var context: Context? = null
    /**
     * Parsed from the first product row in UiUpdateCall.
     */
    var current_dataVersion: Double = 0.0
    var audioManager: AudioManager? = null

    var bikeProductDetailsList: ArrayList<BikeList>? = null
    var bikeModelsOfflineSearchList: List<BikeList>? = null
    var bikeName: String? = null
    var alertDialogBox: AlertDialog? = null
    var productInfobuilder: StringBuilder? = null
    var descriptionbuilder: StringBuilder? = null
    var viewPagerAdapter: PagerAdapter? = null
    /**
     * Reassigned from DBAdapter in the background and read on the main thread by the pager, the
     * dots and onPageSelected.
     */
    var bikeImagesArrayList = ArrayList<BikeList>()
    /**
     * Row order here is the order onItemClick uses to match soundName.
     */
    var bikeSoundsArrayList = ArrayList<BikeList>()
    /**
     * One "|"-separated image string per product row, rebuilt on each load.
     */
    var imageUrlViewPagerContent = ArrayList<String>()
    var imageUrlViewPager: ArrayList<String?> = ArrayList()
    /**
     * One URL per "|"-separated part of sBuyNowLinks; indexed by position in the buy-now dialog.
     */
    var arrayBuyNowLinks = ArrayList<String>()
    var sImages: String? = null
    var asyncImagesAndDetails: UiUpdateCall? = null
    var asyncSounds: DownloadSounds? = null
    /**
     * Same order as the names DownloadSounds assigns; onItemClick labels the select button from it
     * by row position.
     */
    var soundName = arrayOf("IDLE", "PASS BY", "TAKE OFF")
}
