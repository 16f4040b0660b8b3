/*
 * Resolves the app's interface labels into one of three language sets, chosen by a language code
 * stored in the local type.db database. A caller creates an instance, calls language(context), and
 * then reads the public String fields. Until that call every field is null. The code is read
 * through TypeConnrctor.queryData and defaults to "BIG5". "BIG5" selects the tc_ resources, "CHI"
 * the sc_ resources, and any other value the en_ resources. Each branch fills the same fields, so
 * callers need not know which set was chosen.
 */
package com.alnevio.ucancool;

import android.content.Context;

import com.alnevio.ucancool.db.TypeConnrctor;
import com.alnevio.ucancool.db.TypeHelper;

public class IndexLanguageString {
	/**
	 * Label fields filled by language(). Each holds resolved text, not a resource id, so it
	 * reflects the language as of the last language() call and does not follow later changes to
	 * type.db until language() runs again.
	 */
	public String
	ok_txt,
	no_txt,
	loading_txt,
	type_all_book_txt,
	shelf_txt,
	del_msg_txt,
	quit_txt,
	dl_txt,
	book_search_txt, 
	main_txt,
	back_txt,
	mag_type_all_txt,
	read_txt,
	buy_txt,
	download_txt,
	preview_txt,
	publisher_date_txt,
	pucode_txt,
	publisher_name_txt,
	cover_author_txt,
	check_network_msg 
	,book_name_txt,author_txt,type_txt,all_txt
	,setting_txt,custom_txt,show_free_txt,
	setting_refresh_txt, 
	setting_help_txt,	setting_password_txt,
	setting_language_txt, 
	setting_about_txt, 
	setting_theme_txt, 
	dl_patch_txt,
	about_web_name;
	
	/**
	 * Longer message texts, filled alongside the labels above. buy_book_msg_txt comes from the
	 * same buy_info resource in every branch, so it never varies with the chosen code.
	 */
	public String
	buy_book_msg_txt,
	login_first,download_book_msg,del_book_msg;
	
	/**
	 * May be called again after the stored code changes. Each call overwrites the fields with the
	 * newly chosen set, so a second call fully replaces the first.
	 */
	public void language(Context context) {

		// Default kept when the database gives no usable value, so a null result, a short row or a
		// null column all lead to the tc_ set.
		String lang = "BIG5";
		TypeHelper help = new TypeHelper(context, "type.db", null, 1);
		// Only index 1 of the returned row is used as the language code. The length check below
		// guards against a row with fewer than two entries: a one-element array keeps "BIG5".
		String[] data = TypeConnrctor.queryData(help);
		if (data != null && data.length > 1) {
			// A null entry also keeps the default, so lang is never null and the equals calls
			// below cannot throw.
			if (data[1] != null) {
				lang = data[1];
			}
		}
		// The helper is closed before any resources are read. Everything after this works only
		// from the copied lang string.
		help.close();
		
		// Pre-set to the sc_ theme label. The BIG5 and fallback branches replace it, while the CHI
		// branch has no theme line of its own and relies on this value.
		setting_theme_txt =context.getString(R.string.sc_Theme);
		
		// Comparisons are exact and case-sensitive, so "big5" or "chi" fall through to the en_
		// set.
		if (lang.equals("BIG5")) {
			setting_theme_txt = context.getString(R.string.tc_Theme);
			ok_txt = context.getString(R.string.tc_ok);
			no_txt = context.getString(R.string.tc_no);
			loading_txt = context.getString(R.string.tc_loading_msg);
			type_all_book_txt = context.getString(R.string.tc_ArchiveIssue);
			shelf_txt = context.getString(R.string.tc_MidBarTitle5);
			del_msg_txt = context.getString(R.string.tc_ConfirmDel);
			quit_txt = context.getString(R.string.tc_quit);
			dl_txt = context.getString(R.string.tc_DownloadWarning);	
			
			ok_txt  = context.getString(R.string.tc_ok);
			no_txt  = context.getString(R.string.tc_no);
			book_search_txt  = context.getString(R.string.tc_Search);
			main_txt  = context.getString(R.string.tc_Main);
			back_txt  = context.getString(R.string.tc_Back);
			book_name_txt = context.getString(R.string.tc_SortType1);
			author_txt  = context.getString(R.string.tc_Author);
			type_txt  = context.getString(R.string.tc_Category);
			loading_txt  = context.getString(R.string.tc_loading_msg);
			mag_type_all_txt  = context.getString(R.string.tc_ArchiveIssue);
			read_txt  = context.getString(R.string.tc_Read);
			buy_txt  = context.getString(R.string.tc_Purchase);
			download_txt  = context.getString(R.string.tc_Download);
			preview_txt  = context.getString(R.string.tc_Preview);
			publisher_date_txt  = context.getString(R.string.tc_BookInfoDate);
			pucode_txt  = context.getString(R.string.tc_BookInfoPUCode);
			publisher_name_txt  = context.getString(R.string.tc_BookInfoPublisher);
			cover_author_txt  = context.getString(R.string.tc_BookInfoAuthor);
			// A page file name rather than resource text. Each branch picks its own suffix: tc, sc
			// or en.
			about_web_name = "about_tc.html";
			check_network_msg  = context.getString(R.string.tc_NetworkFailed);
			all_txt  = context.getString(R.string.tc_All);
			custom_txt  = context.getString(R.string.tc_Custom);
			show_free_txt  = context.getString(R.string.tc_ShowFree);
			dl_patch_txt  = context.getString(R.string.tc_ConfirmUpdate);
			buy_book_msg_txt = context.getString(R.string.buy_info);
			login_first = context.getString(R.string.tc_PleaseLoginAndRead);
			download_book_msg = context.getString(R.string.tc_download_msg);
			del_book_msg = context.getString(R.string.tc_ConfirmDel);
			
			setting_txt = context.getString(R.string.tc_Setting);
			setting_refresh_txt = context.getString(R.string.tc_Setting1);
			setting_help_txt = context.getString(R.string.tc_Setting2);
			setting_password_txt = context.getString(R.string.tc_Setting3);
			setting_language_txt = context.getString(R.string.tc_Setting8);
			setting_about_txt = context.getString(R.string.tc_Setting9);
		}else if(lang.equals("CHI")){
			ok_txt = context.getString(R.string.sc_ok);
			no_txt = context.getString(R.string.sc_no);
			loading_txt = context.getString(R.string.sc_loading_msg);
			type_all_book_txt = context.getString(R.string.sc_ArchiveIssue);
			shelf_txt = context.getString(R.string.sc_MidBarTitle5);
			del_msg_txt = context.getString(R.string.sc_ConfirmDel);
			quit_txt = context.getString(R.string.sc_quit);
			dl_txt = context.getString(R.string.sc_DownloadWarning);	
			ok_txt  = context.getString(R.string.sc_ok);
			no_txt  = context.getString(R.string.sc_no);
			book_search_txt  = context.getString(R.string.sc_Search);
			main_txt  = context.getString(R.string.sc_Main);
			back_txt  = context.getString(R.string.sc_Back);
			book_name_txt = context.getString(R.string.sc_SortType1);
			author_txt  = context.getString(R.string.sc_Author);
			type_txt  = context.getString(R.string.sc_Category);
			loading_txt  = context.getString(R.string.sc_loading_msg);
			mag_type_all_txt  = context.getString(R.string.sc_ArchiveIssue);
			read_txt  = context.getString(R.string.sc_Read);
			buy_txt  = context.getString(R.string.sc_Purchase);
			download_txt  = context.getString(R.string.sc_Download);
			preview_txt  = context.getString(R.string.sc_Preview);
			publisher_date_txt  = context.getString(R.string.sc_BookInfoDate);
			pucode_txt  = context.getString(R.string.sc_BookInfoPUCode);
			publisher_name_txt  = context.getString(R.string.sc_BookInfoPublisher);
			cover_author_txt  = context.getString(R.string.sc_BookInfoAuthor);
			about_web_name = "about_sc.html";
			check_network_msg  = context.getString(R.string.sc_NetworkFailed);
			all_txt  = context.getString(R.string.sc_All);
			custom_txt  = context.getString(R.string.sc_Custom);
			show_free_txt  = context.getString(R.string.sc_ShowFree);
			dl_patch_txt  = context.getString(R.string.sc_ConfirmUpdate);
			buy_book_msg_txt = context.getString(R.string.buy_info);
			login_first = context.getString(R.string.sc_PleaseLoginAndRead);
			download_book_msg = context.getString(R.string.sc_download_msg);
			del_book_msg = context.getString(R.string.sc_ConfirmDel);
			setting_txt = context.getString(R.string.sc_Setting);
			setting_refresh_txt = context.getString(R.string.sc_Setting1);
			setting_help_txt = context.getString(R.string.sc_Setting2);
			setting_password_txt = context.getString(R.string.sc_Setting3);
			setting_language_txt = context.getString(R.string.sc_Setting8);
			setting_about_txt = context.getString(R.string.sc_Setting9);
			
		}else{
			setting_theme_txt = context.getString(R.string.en_Theme);
			ok_txt = context.getString(R.string.en_ok);
			no_txt = context.getString(R.string.en_no);
			loading_txt = context.getString(R.string.en_loading_msg);
			type_all_book_txt = context.getString(R.string.en_ArchiveIssue);
			shelf_txt = context.getString(R.string.en_MidBarTitle5);
			del_msg_txt = context.getString(R.string.en_ConfirmDel);
			quit_txt = context.getString(R.string.en_quit);
			dl_txt = context.getString(R.string.en_DownloadWarning);
			
			ok_txt  = context.getString(R.string.en_ok);
			no_txt  = context.getString(R.string.en_no);
			book_search_txt  = context.getString(R.string.en_Search);
			main_txt  = context.getString(R.string.en_Main);
			back_txt  = context.getString(R.string.en_Back);
			book_name_txt = context.getString(R.string.en_SortType1);
			author_txt  = context.getString(R.string.en_Author);
			setting_txt = context.getString(R.string.en_Setting);
			type_txt  = context.getString(R.string.en_Category);
			loading_txt  = context.getString(R.string.en_loading_msg);
			mag_type_all_txt  = context.getString(R.string.en_ArchiveIssue);
			read_txt  = context.getString(R.string.en_Read);
			buy_txt  = context.getString(R.string.en_Purchase);
			download_txt  = context.getString(R.string.en_Download);
			preview_txt  = context.getString(R.string.en_Preview);
			publisher_date_txt  = context.getString(R.string.en_BookInfoDate);
			pucode_txt  = context.getString(R.string.en_BookInfoPUCode);
			publisher_name_txt  = context.getString(R.string.en_BookInfoPublisher);
			cover_author_txt  = context.getString(R.string.en_BookInfoAuthor);
			about_web_name = "about_en.html";
			check_network_msg  = context.getString(R.string.en_NetworkFailed);
			all_txt  = context.getString(R.string.en_All);
			custom_txt  = context.getString(R.string.en_Custom);
			show_free_txt  = context.getString(R.string.en_ShowFree);
			dl_patch_txt  = context.getString(R.string.en_ConfirmUpdate);
			buy_book_msg_txt = context.getString(R.string.buy_info);
			login_first = context.getString(R.string.en_PleaseLoginAndRead);
			download_book_msg = context.getString(R.string.en_download_msg);
			del_book_msg = context.getString(R.string.en_ConfirmDel);
					
			setting_txt = context.getString(R.string.en_Setting);
			setting_refresh_txt = context.getString(R.string.en_Setting1);
			setting_help_txt = context.getString(R.string.en_Setting2);
			setting_password_txt = context.getString(R.string.en_Setting3);
			setting_language_txt = context.getString(R.string.en_Setting8);
			setting_about_txt = context.getString(R.string.en_Setting9);
			
		}		
		
	}
}
