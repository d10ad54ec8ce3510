/*
 * Runs one activity as three screens, picked by an intent extra: the main settings list, the car
 * list, or the theme picker. The main screen shows a car section and a theme section. Tapping one
 * starts this same activity for a result with that section's mode name. A child screen sends
 * RESULT_OK from the back button, which makes the main screen rebuild its rows, or
 * RESULT_THEME_CHANGED, which is passed up and reloads the activity. On the car screen, every add,
 * edit or delete saves the whole Settings object and then changes the wrapper list at the same
 * index as the fuel entry list. Fuel categories sit in a static list that is loaded from storage
 * once and refreshed from the network when a connection is available.
 */
package com.obdalia.gasvisor.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.obdalia.gasvisor.R;
import com.obdalia.gasvisor.app.FuelSettings;
import com.obdalia.gasvisor.app.FuelSettings.Entry;
import com.obdalia.gasvisor.app.GasVisorApp;
import com.obdalia.gasvisor.app.SettingStorage;
import com.obdalia.gasvisor.app.Settings;
import com.obdalia.gasvisor.app.Settings.ThemeEntry;
import com.obdalia.gasvisor.model.FuelCategory;
import com.obdalia.gasvisor.model.FuelConsumption;
import com.obdalia.gasvisor.screens.base.BaseActivity;
import com.obdalia.gasvisor.utils.Helper;
import com.obdalia.gasvisor.view.adapters.SettingListAdapter;
import com.obdalia.gasvisor.view.adapters.SettingListAdapter.EntryWrapper;
import com.ellaza.wsc.AsyncResponseCallback;
import com.ellaza.wsc.Response;

import java.util.ArrayList;
import java.util.List;

public final class SettingsActivity extends BaseActivity {

  /**
   * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so onActivityResult can tell a theme
   * change apart from a normal return.
   */
  public static final int RESULT_THEME_CHANGED = 1;

  /**
   * Request code passed by openSetting; onActivityResult checks only the result code, never this
   * value.
   */
  public static final int SETTING = 8;

  /**
   * The extra holds an mType display name, "Car" or "Theme"; if the extra is absent, getMode picks
   * the main settings screen.
   */
  private static final String TYPE_KEY = "type_of_setting_key";

  /**
   * Screen modes; toString gives the display name, and getMode matches the intent extra against
   * that exact string.
   */
  public enum mType {

    CAR("Car"),

    THEME("Theme"),

    SETTING("Setting");

    private String mName;

    private mType(final String name) {
      mName = name;
    }

    @Override
    public String toString() {
      return mName;
    }
  }

  /**
   * Set once by getMode at the start of onCreate; onCreate and invalidate both switch on it.
   */
  private mType mMode;

  private Settings mSettings;

  private ListView mSettingsList;

  private SettingListAdapter mSettingsAdapter;

  private ArrayAdapter<FuelCategory> mFuelCategoriesAdapter;

  /**
   * Rows of the main screen, as SettingSections objects; init clears it first, so running init
   * again from invalidate does not add duplicate rows.
   */
  private final List<Object> mSettingSections = new ArrayList<Object>();

  /**
   * Static, so one list is shared by every instance for the life of the process; the network
   * callback refills it in place with clear and addAll, so the spinner adapter built on it keeps
   * the same list.
   */
  private static List<FuelCategory> mFuelsList;

  private ListView mCarsListView;

  /**
   * One EntryWrapper per fuel entry, in the same order as the fuel settings entry list; dialog
   * positions and context menu group ids are indexes into both lists at once.
   */
  private List<Object> mCatList;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must run before the switch below; it throws IllegalArgumentException for an unknown type
    // value instead of falling back to a default screen.
    getMode(getIntent().getExtras());

    mSettings = GasVisorApp.getInstance().getSettings();

    switch (mMode) {
      case CAR:
        setTitle(R.string.title_car_settings);
        setContentView(R.layout.settings_car);
        initCar();
        break;
      case THEME:
        setTitle(R.string.title_theme_settings);
        setContentView(R.layout.settings_theme);
        initTheme();
        break;
      case SETTING:
        // The main screen keeps the activity's default title.
        setContentView(R.layout.settings);
        init();
        break;
    }

  }

  /**
   * If a network is available, fetches at once. If not, registers a connectivity receiver that
   * fetches once, on the first broadcast that finds a network.
   */
  private void retrieveFuels() {
    if (GasVisorApp.getInstance().isNetworkAvailable()) {
      getFuelCategories();
    } else {
      mNetworkListener = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
          if (GasVisorApp.getInstance().isNetworkAvailable()) {
            // Unregisters itself and clears the field before fetching, so the fetch runs only once
            // and onDestroy does not unregister the receiver a second time.
            unregisterReceiver(mNetworkListener);
            mNetworkListener = null;
            getFuelCategories();
          }
        }
      };
      registerReceiver(mNetworkListener,
          new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
  }

  /**
   * Non-null only while waiting for connectivity; onDestroy uses it to decide whether a receiver
   * is still registered.
   */
  private BroadcastReceiver mNetworkListener;

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Covers leaving the screen while still offline; Android throws IllegalArgumentException when
    // a receiver that is not registered is unregistered.
    if (mNetworkListener != null) {
      unregisterReceiver(mNetworkListener);
      mNetworkListener = null;
    }
  }

  private void getFuelCategories() {
    GasVisorApp
        .getInstance()
        .getGasVisorApi()
        .getFuelCategories(new AsyncResponseCallback<List<FuelCategory>>() {

          @Override
          public void onResponseRetrieved(final Response<List<FuelCategory>> response) {
            // Only a non-empty result replaces the list, so a null or empty response keeps the
            // cached or placeholder categories; a new result is also saved so the next process can
            // load it.
            if (response.getResult() != null && response.getResult().size() > 0) {
              mFuelsList.clear();
              mFuelsList.addAll(response.getResult());
              new SettingStorage(GasVisorApp.getInstance().getApplicationContext())
                  .saveFuelCategories(mFuelsList);
              // Not null here, because initCar creates the adapter before it calls retrieveFuels.
              mFuelCategoriesAdapter.notifyDataSetChanged();
            }
          }
        });
  }

  private void getMode(final Bundle bundle) {
    // No extras, or no type key, means the main screen; "Car" or "Theme" picks that mode; any
    // other value, even "Setting", throws.
    if (bundle != null && bundle.containsKey(TYPE_KEY)) {
      final String mode = bundle.getString(TYPE_KEY);
      if (mode.equals(mType.CAR.toString())) {
        mMode = mType.CAR;
      } else if (mode.equals(mType.THEME.toString())) {
        mMode = mType.THEME;
      } else {
        throw new IllegalArgumentException("Illegal page settings");
      }
    } else {
      mMode = mType.SETTING;
    }

  }

  /**
   * A position of -1 opens an empty dialog to add a car; a position of 0 or more fills the dialog
   * from that entry so it can be edited.
   */
  private void addNewCar(final int position) {
    final Dialog dialog = new Dialog(this);
    final FuelSettings fuelSetting = mSettings.getFuelSettings();
    dialog.setContentView(R.layout.new_car_dialog);
    if (position < 0) {
      dialog.setTitle(R.string.str_add_car);
    } else {
      dialog.setTitle(String.format(getString(R.string.str_edit_car),
          fuelSetting.getEntryList().get(position).getName()));
    }
    final Button btnOk = (Button) dialog.findViewById(R.id.new_car_ok);
    final Button btnCancel = (Button) dialog.findViewById(R.id.new_car_cancel);
    final EditText fieldCarName = (EditText) dialog.findViewById(R.id.new_car_dialog_name);
    final EditText fieldConsumption =
        (EditText) dialog.findViewById(R.id.new_car_dialog_consumption);
    final Spinner spinnerFuletype = (Spinner) dialog.findViewById(R.id.new_car_dialog_fuel_type);
    spinnerFuletype.setAdapter(mFuelCategoriesAdapter);
    // Touching the spinner hides the keyboard for both text fields; it returns false so the
    // spinner still handles the touch and opens its drop-down.
    spinnerFuletype.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(final View view, final MotionEvent motionEvent) {
        final InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(fieldCarName.getApplicationWindowToken(), 0);
        imm.hideSoftInputFromWindow(fieldConsumption.getApplicationWindowToken(), 0);
        return false;
      }
    });
    if (position >= 0) {
      fieldCarName.setText(fuelSetting.getEntryList().get(position).getName());
      // The value is shown with Double.toString, so a stored 8 shows as "8.0" and 7.5 as "7.5".
      fieldConsumption.setText(Double.toString(fuelSetting.getEntryList().get(position)
          .getFuelConsumption().getConsumption()));
      // If no category matches, the spinner stays on its default item; if several match, the last
      // match is the one selected.
      for (int i = 0; i < mFuelsList.size(); i++) {
        if (mFuelsList.get(i).equals(fuelSetting.getEntryList().get(position).getFuelCategory())) {
          spinnerFuletype.setSelection(i);
        }
      }
    }

    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // Checks run in this order: name, fuel type, consumption text, duplicate name, then number
        // parsing; each failure shows an alert and leaves the dialog open.
        if (fieldCarName.getText().length() == 0) {
          showAlert(R.string.alrt_enter_car_name);
        } else if (spinnerFuletype.getSelectedItem() == null) {
          showAlert(R.string.alrt_enter_fuel_type);
        } else if (fieldConsumption.getText().length() == 0) {
          showAlert(R.string.alrt_enter_fuel_consumption);
          return;
        } else {
          // Reject a name already used by another car; the edited car itself is skipped
          int i = 0;
          for (final FuelSettings.Entry item : fuelSetting.getEntryList()) {
            if (i != position) {
              // The name match is exact and case-sensitive; for example, editing the car at
              // position 2 and keeping its name "Van" passes, because index 2 is skipped.
              if (item.getName().equals(fieldCarName.getText().toString())) {
                showAlert(String.format(getString(R.string.alrt_existed_car), fieldCarName.getText()
                    .toString()));
                return;
              }
            }
            i++;
          }

          final String carName = fieldCarName.getText().toString();
          final FuelCategory fuelType = (FuelCategory) spinnerFuletype.getSelectedItem();
          final double fuelConsumption;
          try {
            // Text that does not parse as a double, such as "7,5", shows the consumption alert and
            // keeps the dialog open.
            fuelConsumption = Double.valueOf(fieldConsumption.getText().toString());
          } catch (final NumberFormatException e) {
            showAlert(R.string.alrt_enter_fuel_consumption);
            return;
          }

          if (carName == null || fuelType == null) {
            return;
          }

          if (position < 0) {
            saveNewCarSettings(carName, fuelType, fuelConsumption);
          } else {
            saveEditedCarSettings(carName, fuelType, fuelConsumption, position);
          }
          // The dialog is dismissed only after a save; every failure path above returns first, so
          // the user can correct the input.
          dialog.dismiss();
        }
      }
    });
    btnCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dialog.dismiss();
      }
    });
    dialog.show();
  }

  /**
   * Appends the new entry to the fuel settings, then updateList with -1 appends an unselected
   * wrapper, which keeps both lists the same length.
   */
  private void saveNewCarSettings(final String carName, final FuelCategory fuelType,
      final double fuelConsumption) {
    final FuelSettings.Entry entry =
        new FuelSettings.Entry(carName, fuelType, new FuelConsumption(
            fuelConsumption));
    mSettings.getFuelSettings().addEntry(entry);
    updateList(entry, -1);
  }

  /**
   * Changes the existing entry object in place, then replaces its wrapper at the same position so
   * the row shows the new values.
   */
  private void saveEditedCarSettings(final String carName, final FuelCategory fuelType,
      final double fuelConsumption, final int position) {
    mSettings.getFuelSettings().getEntryList().get(position).setName(carName);
    mSettings.getFuelSettings().getEntryList().get(position).setFuelType(fuelType);
    mSettings.getFuelSettings().getEntryList().get(position)
        .setFuelConsumption(new FuelConsumption(fuelConsumption));
    updateList(mSettings.getFuelSettings().getEntryList().get(position), position);
  }

  /**
   * Refuses to delete the selected entry by throwing, and the caller turns that into its own
   * alert. An IllegalArgumentException from removeEntry is caught here and shown as a general
   * alert instead. A wrapper is removed only after removeEntry succeeds.
   */
  private void deleteCarOption(final int position) throws IllegalArgumentException {
    if (mSettings.getFuelSettings().getSelectedEntryIndex() == position) {
      throw new IllegalArgumentException();
    }

    try {
      mSettings.getFuelSettings().removeEntry(position);
      updateList(position);
    } catch (final IllegalArgumentException e) {
      showAlert(R.string.alrt_cant_delete_item);
    }

  }

  private void editCarOption(final int position) {
    addNewCar(position);
  }

  private void saveSettings() {
    // Saves the whole Settings object, not just the changed part; every list update and every
    // theme change calls this.
    new SettingStorage(GasVisorApp.getInstance().getApplicationContext()).saveSettings(mSettings);
  }

  /**
   * Saves first, then changes the wrapper list to match. A negative position appends, and any
   * other position replaces the wrapper there. The list view's adapter is then cast to
   * ArrayAdapter to send the change notice.
   */
  private final void updateList(final Entry entry, final int position) {
    saveSettings();
    if (position < 0) {
      final EntryWrapper wrapper = new EntryWrapper(entry, false);
      mCatList.add(wrapper);
    } else {
      // Keeps the selection mark; for example, editing position 1 while it is selected removes the
      // old wrapper with true and inserts the new one at 1, still true.
      final boolean wasSelected = ((EntryWrapper) mCatList.remove(position)).isSelected();
      mCatList.add(position, new EntryWrapper(entry, wasSelected));
    }
    ((ArrayAdapter<?>) mCarsListView.getAdapter()).notifyDataSetChanged();
  }

  private final void updateList(final int position) {
    saveSettings();
    mCatList.remove(position);
    ((ArrayAdapter<?>) mCarsListView.getAdapter()).notifyDataSetChanged();
  }

  /**
   * Order matters here: the category list and its adapter must exist before retrieveFuels, because
   * the fetch callback notifies that adapter.
   */
  private void initCar() {
    super.init(this);
    // Because the list is static, storage is read only when no earlier screen in this process has
    // filled it.
    if (mFuelsList == null) {
      mFuelsList =
          new SettingStorage(GasVisorApp.getInstance().getApplicationContext())
              .getFuelCategories();
      if (mFuelsList == null) {
        // A one-item placeholder with the unknown-fuel label, used when storage has nothing, so
        // the spinner is never empty.
        mFuelsList = new ArrayList<FuelCategory>() {
          {
            add(new FuelCategory("-1", getString(R.string.fuel_type_unknown), null));
          }
        };
      }
    }
    mFuelCategoriesAdapter =
        new ArrayAdapter<FuelCategory>(this, android.R.layout.simple_spinner_item, mFuelsList);
    mFuelCategoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    retrieveFuels();

    mCatList = new ArrayList<Object>();
    int i = 0;
    for (final FuelSettings.Entry item : mSettings.getFuelSettings().getEntryList()) {
      // Only the wrapper at the selected entry index is marked; for example, with index 1 of three
      // entries the marks are false, true, false.
      mCatList.add(new EntryWrapper(item, i == mSettings.getFuelSettings().getSelectedEntryIndex()));
      i++;
    }

    mCarsListView = (ListView) findViewById(R.id.cars_list);
    mSettingsAdapter =
        new SettingListAdapter(this, R.layout.setting_car_list_item, mCatList, mType.CAR);
    mCarsListView.setAdapter(mSettingsAdapter);

    final Button addCarButton = (Button) findViewById(R.id.add_car_button);
    addCarButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        addNewCar(-1);
      }
    });
  }

  /**
   * Returns null if no THEME_CONFIG entry has the current theme style.
   */
  private String getCurrentThemeName() {
    final Resources res = getResources();
    String themeName;
    final List<ThemeEntry> themeConfig = Settings.THEME_CONFIG;
    themeName = null;
    for (int i = 0; i < themeConfig.size(); i++) {
      if (themeConfig.get(i).getThemeStyle() == mSettings.getTheme()) {
        themeName = res.getString(themeConfig.get(i).getThemeNameResId());
        break;
      }
    }
    return themeName;
  }

  private void initTheme() {
    final Resources res = getResources();
    final List<ThemeEntry> themeConfig = Settings.THEME_CONFIG;
    // Titles are built in THEME_CONFIG order, so a spinner position is also an index into
    // themeConfig.
    final String[] titles = new String[themeConfig.size()];
    int selectedIndex = -1;
    for (int i = 0; i < themeConfig.size(); i++) {
      titles[i] = res.getString(themeConfig.get(i).getThemeNameResId());
      if (themeConfig.get(i).getThemeStyle() == mSettings.getTheme()) {
        selectedIndex = i;
      }
    }

    final Spinner s = (Spinner) findViewById(R.id.spinner);
    final ArrayAdapter<String> adapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, titles);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    s.setAdapter(adapter);
    s.setSelection(selectedIndex);
    // Spinner calls onItemSelected for its first selection too; because the style is compared
    // first, that call does nothing, and only a real change saves the setting and reloads.
    s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
          final long id) {
        if (themeConfig.get(position).getThemeStyle() != mSettings.getTheme()) {
          mSettings.setTheme(themeConfig.get(position).getThemeStyle());
          saveSettings();
          // Set before the reload so the main settings screen gets the theme-changed code and
          // reloads itself as well.
          setResult(RESULT_THEME_CHANGED);
          Helper.reloadActivity(SettingsActivity.this);
          overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
      }
    });
  }

  /**
   * Builds the main list: the car row shows the selected car's name, or "none" when the selected
   * index is negative, and the theme row shows the current theme name.
   */
  private void init() {
    super.init(this);

    mSettingsList = (ListView) findViewById(R.id.setting_list);

    mSettingSections.clear();
    String carName = "none";
    if (mSettings.getFuelSettings().getSelectedEntryIndex() >= 0) {
      carName =
          mSettings.getFuelSettings().getEntryList()
              .get(mSettings.getFuelSettings().getSelectedEntryIndex()).getName();
    }
    mSettingSections.add(new SettingSections(getName(mType.CAR), mType.CAR, carName));
    mSettingSections.add(new SettingSections(getName(mType.THEME), mType.THEME,
        getCurrentThemeName()));
    mSettingsAdapter =
        new SettingListAdapter(this, R.layout.setting_list_item, mSettingSections, mType.SETTING);
    mSettingsList.setAdapter(mSettingsAdapter);

  }

  /**
   * Shows a message from a string resource; the OK button only closes the alert.
   */
  private final void showAlert(final int stringId) {
    new AlertDialog.Builder(this).setTitle(R.string.title_alert).setMessage(stringId)
        .setPositiveButton("OK", null).show();
  }

  /**
   * Same alert as above, for text already formatted, such as the duplicate-name message.
   */
  private final void showAlert(final String string) {
    new AlertDialog.Builder(this).setTitle(R.string.title_alert).setMessage(string)
        .setPositiveButton("OK", null).show();
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    // A child screen's theme change is passed up to this screen's own caller before reloading;
    // RESULT_OK rebuilds the rows so they show a new car or theme.
    if (resultCode == RESULT_THEME_CHANGED) {
      setResult(RESULT_THEME_CHANGED);
      Helper.reloadActivity(this);
    } else if (resultCode == RESULT_OK) {
      invalidate();
    }
  }

  @Override
  public void onBackPressed() {
    // Set before super, so the calling screen always gets RESULT_OK when the user goes back.
    setResult(RESULT_OK);
    super.onBackPressed();
  }

  @Override
  public void onStop() {
    super.onStop();
    // Called every time the screen stops, whichever mode it is in.
    GasVisorApp.getInstance().updateFuelSettings();
  }

  private void invalidate() {
    // Only the main screen rebuilds itself; car and theme modes ignore a returned result.
    switch (mMode) {
      case CAR:
        break;
      case THEME:
        break;
      case SETTING:
        init();
        break;
    }
  }

  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenu.ContextMenuInfo menuInfo) {
    // The view's tag must be the same EntryWrapper object that is in mCatList, so indexOf gives
    // its row index. That index becomes the group id of both items, and each item id is its
    // label's string resource.
    menu.setHeaderTitle(((EntryWrapper) v.getTag()).getEntry().getName());
    menu.add(mCatList.indexOf(v.getTag()), R.string.menuitem_delete, 0, R.string.menuitem_delete);
    menu.add(mCatList.indexOf(v.getTag()), R.string.menuitem_edit, 1, R.string.menuitem_edit);
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public void openContextMenu(final View view) {
    super.openContextMenu(view);
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    // Reads the row index back from the group id. Delete asks for confirmation first, and its
    // positive button runs the delete. Unknown item ids throw.
    switch (item.getItemId()) {
      case R.string.menuitem_edit:
        editCarOption(item.getGroupId());
        break;
      case R.string.menuitem_delete:
        Helper.showAlert(this, getString(R.string.alrt_delete_car),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog, final int which) {
                try {
                  deleteCarOption(item.getGroupId());
                } catch (final IllegalArgumentException e) {
                  showAlert(R.string.alrt_cant_delete_selected_item);
                }
              }
            }, null);
        break;
      default:
        throw new IllegalArgumentException();
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Gives the labels for the section rows; init uses only CAR and THEME, and the other results are
   * fixed text.
   */
  private String getName(final mType type) {
    String name;
    switch (type) {
      case SETTING:
        name = "SETTING";
        break;
      case CAR:
        name = getString(R.string.setting_name_car);
        break;
      case THEME:
        name = getString(R.string.setting_name_theme);
        break;
      default:
        name = "none";
        break;
    }

    return name;
  }

  /**
   * This class is designed to keep metadata about setting.
   */
  public class SettingSections {

    private String mName;

    private String mValue;

    /**
     * This field has the same name as the enum; where a type is expected the name means the enum,
     * and where an expression is expected it means this field.
     */
    private mType mType;

    /**
     * Creates a setting section with the given name, type and value.
     * 
     * @param name
     *          Name of setting.
     * @param type
     *          Type {@link mType}
     * @param value
     *          Value of setting.
     */
    public SettingSections(final String name, final mType type, final String value) {
      mName = name;
      mValue = value;
      mType = type;
    }

    /**
     * Return name.
     * 
     * @return Name of setting.
     */
    public String getName() {
      return mName;
    }

    /**
     * Set name for setting
     * 
     * @param name
     *          New name for setting.
     */
    public void setName(final String name) {
      mName = name;
    }

    /**
     * Return value.
     * 
     * @return current value {@link #setValue(String)}.
     */
    public String getValue() {
      return mValue;
    }

    /**
     * Return type.
     * 
     * @return Current type {@link mType}.
     */
    public mType getType() {
      return mType;
    }

    /**
     * Set value for setting
     * 
     * @param value New value for setting.
     */
    public void setValue(final String value) {
      mValue = value;
    }

    /**
     * Using this method you can open new {@link SettingsActivity} related to given type.
     */
    public void openSetting() {
      // Here mType is the field, so the extra holds this section's mode name, for example "Car".
      // The new instance reads it in getMode, and a non-static inner class is needed to reach
      // startActivityForResult.
      startActivityForResult(new Intent(SettingsActivity.this, SettingsActivity.class).putExtra(
          TYPE_KEY, mType.toString()), SETTING);
    }
  }
}
