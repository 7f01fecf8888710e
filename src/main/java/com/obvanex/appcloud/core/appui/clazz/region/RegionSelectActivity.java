/*
 * Lets the user pick a province, city and county from three cascading spinners fed by
 * RegionProvider, and returns the choice to the caller as result extras. Choosing a province
 * rebuilds the city spinner's adapter. That spinner's selection listener calls onCitySelected,
 * which rebuilds the county spinner in turn, and each level resets the indices below it to -1. The
 * index and name fields hold the current selection and are read only by the OK button, which sets
 * RESULT_OK and finishes; cancel finishes without setting a result.
 */
package com.obvanex.appcloud.core.appui.clazz.region;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.obvanex.appcloud.app_imusicapp4038.R;
import com.obvanex.appcloud.node.Constants;

public class RegionSelectActivity extends Activity {

	private RegionProvider regionProvider;

	Spinner provinceSpinner, cityspinner, countySpinner;
	private ArrayAdapter<String> provinceAdapter;
	private ArrayAdapter<String> cityAdapter;
	private ArrayAdapter<String> countyAdapter;

	/**
	 * Spinner positions, counted from 0; -1 means that level has not been chosen since the level
	 * above it changed.
	 */
	Integer provinceIndex, cityIndex, countyIndex;
	String provinceName;
	String cityName;
	String countyName;
	private Button okButton, cancelButton;
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.layout_region_selector);
		okButton = (Button) findViewById(R.id.btn_ok);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				// The county entry "全部" is sent as an empty county name.
				if (countyName.equals("全部"))
					countyName = "";
				// The ids sent are positions plus one. Province position 4 sends "5:" followed by
				// its name, position 0 sends an empty string, and a city or county still at -1
				// sends id 0.
				String provinceidString = String.valueOf(provinceIndex + 1);
				result.putExtra(Constants.intent_PROVINCE, provinceIndex > 0 ? provinceidString + ":" + provinceName : "");
				result.putExtra(Constants.intent_CITY_ID, cityIndex + 1);
				result.putExtra(Constants.intent_CITY, cityName);
				result.putExtra(Constants.intent_COUNTY_ID, countyIndex + 1);
				result.putExtra(Constants.intent_COUNTY, countyName);
				setResult(Activity.RESULT_OK, result);
				finish();

			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		// 省
		regionProvider = new RegionProvider(this);
		provinceSpinner = (Spinner) findViewById(R.id.province_spinner);
		provinceSpinner.setPromptId(R.string.province);
		// 建立Adapter并且绑定数据源
		provinceAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item, regionProvider.getProvinces());
		provinceAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// 绑定 Adapter到控件
		provinceSpinner.setAdapter(provinceAdapter);
		provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onProvinceSelected();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Records the county the spinner now shows; its name and position feed the OK result.
	 */
	public final void onCountySelected() {
		countyName = countySpinner.getSelectedItem().toString();
		countyIndex = countySpinner.getSelectedItemPosition();
	}

	public final void onCitySelected() {
		cityIndex = cityspinner.getSelectedItemPosition();
		// A new city clears the county choice until the county spinner reports one.
		countyIndex = -1;
		cityName = cityspinner.getSelectedItem().toString();
		countySpinner = (Spinner) findViewById(R.id.county_spinner);
		countySpinner.setPromptId(R.string.district);
		// Uses both provinceIndex and cityIndex, so onProvinceSelected must have run first; for
		// type 0 provinces the counties come from the province itself.
		countyAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, regionProvider.getCounties(provinceIndex, cityIndex));
		countyAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		countySpinner.setAdapter(countyAdapter);
		countySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onCountySelected();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	public final void onProvinceSelected() {
		provinceIndex = provinceSpinner.getSelectedItemPosition();
		// Both lower levels are cleared before the city list is rebuilt for the new province.
		cityIndex = -1;
		countyIndex = -1;
		provinceName = provinceSpinner.getSelectedItem().toString();
		cityspinner = (Spinner) findViewById(R.id.city_spinner);
		countySpinner = (Spinner) findViewById(R.id.county_spinner);
		cityspinner = (Spinner) findViewById(R.id.city_spinner);
		cityspinner.setPromptId(R.string.city);
		// 建立Adapter并且绑定数据源
		cityAdapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_item, regionProvider.getCities(provinceIndex));
		cityAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		// 绑定 Adapter到控件
		cityspinner.setAdapter(cityAdapter);

		cityspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onCitySelected();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
