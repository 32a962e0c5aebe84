/*
 * Lets the user type a place name and pick one address from the results. Each edit records the
 * field text in lastQuery and feeds it to a debounced subject, which runs a local lookup of stored
 * searches. When that lookup is empty, or the user presses the search key or taps the label, a
 * geocode request goes to the server. The reply is parsed, stored as a searched-address record and
 * read back through the same local lookup to fill the list. The shared fields lastQuery,
 * pendingQuery and serverSearchPending decide which late callbacks still apply, and a 10-second
 * timer falls back to the local lookup when no reply comes.
 */
package com.weather.radar.forecast.localdaily.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.radar.forecast.localdaily.FeatureFlags;
import com.weather.radar.forecast.localdaily.R;
import com.weather.radar.forecast.localdaily.adapters.SearchLocationAdapter;
import com.weather.radar.forecast.localdaily.analytics.AdConfig;
import com.weather.radar.forecast.localdaily.interfaces.listeners.ItemClickListener;
import com.weather.radar.forecast.localdaily.database.ApplicationModules;
import com.weather.radar.forecast.localdaily.database.Preference;
import com.weather.radar.forecast.localdaily.models.Location.Address;
import com.weather.radar.forecast.localdaily.models.Location.ResultSearch;
import com.weather.radar.forecast.localdaily.models.search.SearchAddress;
import com.weather.radar.forecast.localdaily.models.search.SearchAddressEntity;
import com.weather.radar.forecast.localdaily.network.NetworkRequest;
import com.weather.radar.forecast.localdaily.network.RequestType;
import com.weather.radar.forecast.localdaily.network.UrlBuilder;
import com.weather.radar.forecast.localdaily.util.AppUtils;
import com.weather.radar.forecast.localdaily.util.ads.AdLoader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registers itself with the adapter as the row-click listener and receives server replies through
 * onResponse.
 */
public class SearchLocationActivity extends BaseActivity implements ItemClickListener {

  private ListView resultList;
  private EditText searchEditText;
  private ImageView closeButton;
  private TextView recentAddressLabel;
  private View progressBar;
  private View searchContainer;
  private SearchLocationAdapter searchAdapter;
  /**
   * Backing list for the adapter; every update clears and refills it in place before a new adapter
   * is built over it.
   */
  private ArrayList<Address> addressList = new ArrayList();
  /**
   * Untrimmed field text as of the latest edit; local-lookup and save callbacks compare their
   * query against it and drop results for older text.
   */
  private String lastQuery = "";
  private LinearLayout bannerBottom;

  private ImageView darkBackground;

  /**
   * Text of the server search in flight, or "" when none; searchLocally skips a query equal to it
   * so a debounced local lookup cannot overwrite the coming server result.
   */
  private String pendingQuery = "";
  /**
   * Set by the layout listener and read by the close button and the delayed banner restore.
   */
  private boolean keyboardVisible = false;
  /**
   * True from sending a server request until either the saved reply is applied or the timeout
   * fires; whichever runs first clears it, so the other does nothing.
   */
  private boolean serverSearchPending = false;

  private Handler timeoutHandler;

  private PublishSubject<String> searchSubject;

  @SuppressLint("CheckResult")
  private void setupSearchDebounce() {
    // Must exist before the text watcher fires, since onTextChanged calls onNext; initViews
    // therefore sets it up before adding listeners.
    searchSubject = PublishSubject.create();

    // Only the last text after 400 ms of quiet is emitted: typing "Par", "Pari", "Paris" quickly
    // yields one lookup for "Paris"; empty text never arrives here because the watcher handles it
    // directly.
    searchSubject
        .debounce(400, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<String>() {
          @Override
          public void accept(String query) {
            if (query != null && !query.isEmpty()) {
              searchLocally(query);
            }
          }
        });
  }

  private void listenKeyboardVisibility() {
    searchContainer.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override
          public void onGlobalLayout() {
            // A root taller than the container by over 200 pixels counts as keyboard open, e.g.
            // root 2000 and container 1500 give 500.
            int heightDiff =
                searchContainer.getRootView().getHeight() - searchContainer.getHeight();
            // keyboard opened
            if (heightDiff > 200) {
              keyboardVisible = true;
              bannerBottom.setVisibility(View.GONE);
            } else {
              // keyboard closed
              keyboardVisible = false;
              // The banner returns only after 250 ms and only if the keyboard has not reopened
              // meanwhile, so quick layout passes do not make it flicker.
              new Handler().postDelayed(() -> {
                if (!keyboardVisible) {
                  bannerBottom.setVisibility(View.VISIBLE);
                }
              }, 250);
            }
          }
        });
  }

  private void initViews() {
    searchContainer = findViewById(R.id.container_search);
    progressBar = findViewById(R.id.progressBar);
    closeButton = findViewById(R.id.iv_close);
    recentAddressLabel = findViewById(R.id.tv_recent_address_searched);
    searchEditText = findViewById(R.id.et_search_location);
    resultList = findViewById(R.id.lv_search_location);
    bannerBottom = findViewById(R.id.ll_banner_bottom);
    darkBackground = findViewById(R.id.iv_dark_background);
    recentAddressLabel.setVisibility(View.GONE);

    setupSearchDebounce();
    listenKeyboardVisibility();
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // With text present the button just clears it, and the watcher then empties the list; with
        // empty text it first hides the keyboard, and only when the keyboard is already hidden
        // does it go back.
        if (searchEditText.getText().toString().isEmpty()) {
          if (keyboardVisible) {
            UtilsLib.hideKeyboard(asContext(), searchEditText);
          } else {
            onBackPressed();
          }
        } else {
          searchEditText.setText("");
        }
      }
    });
    recentAddressLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        recentAddressLabel.setVisibility(View.GONE);
        UtilsLib.hideKeyboard(asContext(), searchEditText);
        // Forces a server search on the trimmed text, the same as the keyboard search action.
        searchOnServer(searchEditText.getText().toString().trim());
      }
    });
    searchEditText.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        lastQuery = searchEditText.getText().toString();
        if (searchEditText.getText().toString().isEmpty()) {
          recentAddressLabel.setVisibility(View.GONE);
          // Empty text clears the results at once, with no debounce and no lookup.
          addressList.clear();
          updateResultList();
        } else {
          searchSubject.onNext(searchEditText.getText().toString());
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        // Only the search action is consumed; returning false lets the system handle any other
        // action.
        if (i == EditorInfo.IME_ACTION_SEARCH) {
          recentAddressLabel.setVisibility(View.GONE);
          UtilsLib.hideKeyboard(asContext(), searchEditText);
          searchOnServer(searchEditText.getText().toString().trim());
          return true;
        }
        return false;
      }
    });
    showBottomBanner();
    updateDarkBackground();
  }

  private void onBack() {
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);
    setContentView(R.layout.activity_search_location);
    initViews();
    // Focus and keyboard are requested 250 ms later, after the layout is in place.
    new Handler().postDelayed(() -> {
      if (searchEditText != null) {
        searchEditText.requestFocus();
        UtilsLib.showKeyboard(this, searchEditText);
      }
    }, 250);
  }

  @Override
  protected void onResume() {
    super.onResume();
    showBottomBanner();
  }

  @Override
  protected void onDestroy() {
    // Drops any pending timeout so its runnable cannot touch views after the screen is gone.
    if (timeoutHandler != null) {
      timeoutHandler.removeCallbacks(timeoutRunnable);
    }
    super.onDestroy();
  }

  @Override
  public synchronized void finishOnce() {
    onBack();
  }

  public void showBottomBanner() {
    if (FeatureFlags.adsEnabled) {
      AdLoader.loadBanner(bannerBottom, AdConfig.searchBannerId);
    }
  }

  public void updateResultList() {
    // A fresh adapter is built over the same addressList on every refresh.
    searchAdapter = new SearchLocationAdapter(this,
        addressList, this);
    resultList.setAdapter(searchAdapter);
    searchAdapter.notifyDataSetChanged();
    resultList.setVisibility(View.VISIBLE);
  }

  public void updateDarkBackground() {
    // The dark background shows only when the shared-preference flag is true; a missing flag
    // counts as false.
    if (!SharedPreference.getBoolean(asContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
      darkBackground.setVisibility(View.GONE);
    } else {
      darkBackground.setVisibility(View.VISIBLE);
    }
  }

  public void startSearchTimeout() {
    if (timeoutHandler == null) {
      timeoutHandler = new Handler();
    }

    // Each new server search restarts the 10-second countdown, so only the latest request can time
    // out.
    timeoutHandler.removeCallbacks(timeoutRunnable); // Clear previous
    timeoutHandler.postDelayed(timeoutRunnable, 10000); // 10 sec timeout
  }

  Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      // Acts only if no reply has been applied; clearing pendingQuery first lets searchLocally run
      // for the current text instead of returning early.
      if (serverSearchPending) {
        serverSearchPending = false;
        DebugLog.loge("Time out search address");
        progressBar.setVisibility(View.GONE);
        pendingQuery = "";
        searchLocally(searchEditText.getText().toString().trim());
      }
    }
  };

  private void searchOnServer(String search) {
    // An empty query searches nothing.
    if (search.isEmpty()) {
      return;
    }
    // Without a network only a toast appears; no flag or timer is touched.
    if (AppUtils.isNetworkAvailable(this)) {
      // Set before sending, so debounced local lookups for the same text return early while the
      // request is out.
      pendingQuery = search;
      progressBar.setVisibility(View.VISIBLE);
      serverSearchPending = true;
      DebugLog.loge("searchOnServer");
      NetworkRequest networkRequest = new NetworkRequest();
      // The query travels with the request and comes back as searchText in onResponse, where it
      // keys the stored result.
      networkRequest.sendRequestWithTag(UrlBuilder.getGeocodeAddressUrl(asContext(), search),
          "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, search);
      startSearchTimeout();
    } else {
      Toast.makeText(asContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
    }
  }

  private void searchLocally(String search) {
    // E.g. with "Paris" sent to the server and the debounce emitting "Paris", the lookup is
    // skipped.
    if (pendingQuery.equals(search)) {
      return;
    }
    DebugLog.loge("searchLocal");
    ApplicationModules.getInstants()
        .searchLocal(this, search, (query, results) -> {
          // Results for a query the user has since changed are ignored.
          if (lastQuery.equals(query)) {
            try {
              addressList.clear();
              // At most 50 rows are shown: 120 results give the first 50, 30 results give all 30.
              if (results.size() >= 50) {
                addressList.addAll(new ArrayList<>(results.subList(0, 50)));
              } else {
                addressList.addAll(results);
              }
              updateResultList();
              // An empty local result starts a server search; a non-empty one shows the label,
              // which lets the user force one.
              if (addressList.isEmpty()) {
                recentAddressLabel.setVisibility(View.GONE);
                searchOnServer(search);
              } else {
                recentAddressLabel.setVisibility(View.VISIBLE);
              }
            } catch (Exception e) {
              DebugLog.loge(e);
            }
          }
        });
  }

  /**
   * Parses in two steps, text to JsonObject and then to ResultSearch; any exception yields null,
   * which onResponse ignores, leaving the timeout to end the wait.
   */
  private ResultSearch parseResultSearch(String result) {
    ResultSearch resultSearch;
    JsonObject object;
    try {
      Gson gson = new Gson();
      object = gson.fromJson(result, JsonObject.class);
      Type addressSearchResult = new TypeToken<ResultSearch>() {
      }.getType();
      resultSearch = gson.fromJson(object, addressSearchResult);
      return resultSearch;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  @SuppressLint("CheckResult")
  private void saveSearchResults(String search, ResultSearch resultSearch) {
    // With no query or no results nothing is saved, and the progress bar stays until the timeout.
    if (null != search && !search.isEmpty()) {
      if (null == resultSearch || resultSearch.getResults() == null) {
        return;
      }
      SearchAddress searchAddress = new SearchAddress();
      // The stored record is keyed by AppUtils.toSearchKey of the query, the same query that
      // searchLocal is later called with.
      searchAddress.key = AppUtils.toSearchKey(search);
      List<SearchAddressEntity> storedResult = new ArrayList<>();
      for (int i = 0; i < resultSearch.getResults().size(); i++) {
        // Each address is converted in its own try, so one without geometry is skipped while the
        // rest are still stored.
        try {
          Address address = resultSearch.getResults().get(i);
          SearchAddressEntity addressEntity = new SearchAddressEntity();
          addressEntity.address_name = address.getFormatted_address();
          addressEntity.country_name = "";
          addressEntity.latitude = address.getGeometry().getLocation().getLat();
          addressEntity.longitude = address.getGeometry().getLocation().getLng();
          storedResult.add(addressEntity);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      searchAddress.results = storedResult;
      ApplicationModules.getInstants().saveAddressSearched(this, searchAddress)
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe((Consumer<Object>) o -> {
            // Applies the result only if the query is still current and the timeout has not
            // already cleared the flag; clearing it here makes the later timeout do nothing.
            if (search.equals(lastQuery) && serverSearchPending) {
              serverSearchPending = false;
              // Reads the saved record back through the local lookup so the list shows the stored
              // form; unlike searchLocally, no 50-row cap applies.
              ApplicationModules.getInstants()
                  .searchLocal(this, search, (query, results) -> {
                    progressBar.setVisibility(View.GONE);
                    recentAddressLabel.setVisibility(View.GONE);
                    pendingQuery = "";
                    // Compares the raw field text, so results are dropped if the user edited the
                    // field while saving.
                    if (searchEditText.getText().toString().equals(query)) {
                      try {
                        addressList.clear();
                        addressList.addAll(results);
                        updateResultList();
                      } catch (Exception e) {
                        DebugLog.loge(e);
                      }
                      if (addressList.isEmpty()) {
                        UtilsLib.showToast(asContext(), getString(R.string.lbl_no_result_found));
                      }
                    }
                  });
            }
          });
    }
  }

  @Override
  public void onResponse(RequestType requestType, String result, String searchText) {
    super.onResponse(requestType, result, searchText);
    DebugLog.logd("searchText: " + searchText);
    // Only location replies are handled; other request types only reach the base class.
    if (requestType.equals(RequestType.LOCATION_REQUEST)) {
      ResultSearch resultSearch = parseResultSearch(result);
      if (resultSearch != null) {
        saveSearchResults(searchText, resultSearch);
      }
    }
  }

  @Override
  public void onItemClick(View view, int position, boolean longClick) {
    // Ignores clicks from any view other than the row layout.
    if (view.getId() != R.id.ll_item_search) {
      return;
    }
    boolean saved = false;
    // An address counts as already saved when a stored entry has the same formatted address,
    // ignoring case; the loop stops at the first match.
    if (Preference.getAddressList(this) != null) {
      for (int i = 0; i < Preference.getAddressList(this).size(); i++) {
        Address savedAddress = Preference.getAddressList(this).get(i);
        saved = savedAddress.getFormatted_address() != null
            & addressList.get(position).getFormatted_address()
            .equalsIgnoreCase(savedAddress.getFormatted_address());
        if (saved) {
          break;
        }
      }
    }
    // Only a new address is stored and returned with RESULT_OK, carried under
    // KEY_ADD_ADDRESS_SEARCH; a known one just closes the screen.
    if (!saved) {
      Preference.saveAddress(this, addressList.get(position));
      Intent intent = new Intent();
      setResult(RESULT_OK, intent);
      intent.putExtra("KEY_ADD_ADDRESS_SEARCH", addressList.get(position));
    }
    finish();
  }
}
