package com.quarobex.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quarobex.sounds.R

/**
 * The launcher: holds the fragments in fragment_container, starting with the category list.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_container, MainFragment(), MainFragment.TAG)
                .commit()
        }
    }

    // Up, which BikeListFragment turns on, goes back as Back does.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
