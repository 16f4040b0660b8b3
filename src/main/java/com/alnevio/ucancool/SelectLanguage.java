/*
 * A dialog that asks the user to pick one of three display languages and stores the choice in the
 * local "type.db" data. Construction runs init, which reads slot 1 of the stored row for the
 * current language, then setupWidgets, which localises the title and cancel text, builds the three
 * buttons and shows the dialog. Each button replaces slot 1 of the stored row, writes the row
 * back, closes this dialog and opens a separate prompt to restart the app.
 */
package com.alnevio.ucancool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;

public class SelectLanguage extends AlertDialog {
	/**
	 * Current language code; "BIG5" and "CHI" select the matching Chinese texts, and every other
	 * value falls back to English.
	 */
	private String language = "";
	
    public SelectLanguage(Context context) {
		super(context);
		this.init();
	}

    /**
     * Starts from "BIG5" and replaces it only when the stored row has a non-null slot 1. For
     * example, a row {x, "CHI"} gives "CHI", while a null result or a one-element row keeps
     * "BIG5". The helper is closed before the widgets are built.
     */
    private void init()
    {
    	//default link language
    	language = "BIG5";
    	
    	TypeHelper typeSql = new TypeHelper(this.getContext(), "type.db", null, 1);
		
		String[] typeData = TypeConnrctor.queryData(typeSql);
		// The length check guards the index 1 read below.
		if(typeData != null && typeData.length > 1)
		{
			if(typeData[1] != null)
			{
				//link language 
				language = typeData[1];				
			}
		}
		typeSql.close();
		
		this.setupWidgets();
		
    }
    
    private void setupWidgets()
    {
    	String engTxt = this.getContext().getString(R.string.eng);
    	String big5Txt = this.getContext().getString(R.string.chi_big5);
    	String chiTxt = this.getContext().getString(R.string.chi);
    	String titleTxt;
    	String cancelTxt;
    	
    	// "ENG", the code written by the English button, reaches the else branch here, as does any
    	// unknown value.
    	if(language.equals("BIG5"))
    	{
    		titleTxt = this.getContext().getString(R.string.tc_PlsSelectLanguage);
    		cancelTxt = this.getContext().getString(R.string.tc_no);
    	}
    	else if(language.equals("CHI"))
    	{
    		titleTxt = this.getContext().getString(R.string.sc_PlsSelectLanguage);
    		cancelTxt = this.getContext().getString(R.string.sc_no);
    	}
    	else
    	{
    		titleTxt = this.getContext().getString(R.string.en_PlsSelectLanguage);
    		cancelTxt = this.getContext().getString(R.string.en_no);
    	}
    	
    	LinearLayout bgLayer = new LinearLayout(this.getContext());
		bgLayer.setOrientation(LinearLayout.VERTICAL);
		
    	Button engBtn = new Button(this.getContext());
    	engBtn.setText(engTxt);
    	engBtn.setOnClickListener( new Button.OnClickListener(){
			// Reads the whole stored row and replaces only slot 1, so the other slots are written
			// back as read. SettingLayer and TopBar read the theme from slot 3. The old row is
			// deleted before the edited copy is inserted.
			public void onClick(View v) {
				
				TypeHelper typeSql = new TypeHelper(getContext(), "type.db", null, 1);
				
				String[] typeData = TypeConnrctor.queryData(typeSql);
				if(typeData != null && typeData.length > 1)
				{
					typeData[1] = "ENG";
				}
				
				//delete origin data
				TypeConnrctor.deleteData(typeSql);
				
				//insert new data
				TypeConnrctor.insertData(typeSql, typeData);
				
				typeSql.close();
				
				// Closes this dialog first, then shows the restart prompt as a dialog of its own.
				cancel();
				askForRestart();
			}
		});
    	
    	Button big5Btn = new Button(this.getContext());
    	big5Btn.setText(big5Txt);
    	big5Btn.setOnClickListener( new Button.OnClickListener(){
			// Same steps as the English button, but writes "BIG5" into slot 1.
			public void onClick(View v) {
				
				TypeHelper typeSql = new TypeHelper(getContext(), "type.db", null, 1);
				
				String[] typeData = TypeConnrctor.queryData(typeSql);
				if(typeData != null && typeData.length > 1)
				{
					typeData[1] = "BIG5";
				}
				
				//delete origin data
				TypeConnrctor.deleteData(typeSql);
				
				//insert new data
				TypeConnrctor.insertData(typeSql, typeData);
				
				typeSql.close();
				
				cancel();
				askForRestart();
			}
		});
    	
    	Button chiBtn = new Button(this.getContext());
    	chiBtn.setText(chiTxt);
    	chiBtn.setOnClickListener( new Button.OnClickListener(){
			// Same steps as the English button, but writes "CHI" into slot 1.
			public void onClick(View v) {
				
				TypeHelper typeSql = new TypeHelper(getContext(), "type.db", null, 1);
				
				String[] typeData = TypeConnrctor.queryData(typeSql);
				if(typeData != null && typeData.length > 1)
				{
					typeData[1] = "CHI";
				}
				
				//delete origin data
				TypeConnrctor.deleteData(typeSql);
				
				//insert new data
				TypeConnrctor.insertData(typeSql, typeData);
				
				typeSql.close();
				
				cancel();
				askForRestart();
			}
		});
    	
    	bgLayer.addView(engBtn);
    	bgLayer.addView(big5Btn);
    	bgLayer.addView(chiBtn);
    	
    	this.setMessage(titleTxt);
		this.setView(bgLayer);
		// The empty listener leaves the stored language untouched; the AlertDialog dismisses
		// itself after the button press.
		this.setButton(cancelTxt, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int which) {
				
			}
			});
		// Creating a SelectLanguage is enough to put it on screen.
		this.show();
    }
    
    /**
     * The message and button text are fixed English whatever language is stored, and the OK
     * listener does nothing beyond the default dismissal.
     */
    private void askForRestart()
    {
    	AlertDialog alert = new AlertDialog.Builder(this.getContext()).create();
	    alert.setMessage("Please restart the app");
	    alert.setButton("OK", new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int which) {
	                                 
	     }
	    });
	    alert.show();
    }
}
