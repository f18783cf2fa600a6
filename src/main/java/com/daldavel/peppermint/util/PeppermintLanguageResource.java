/*
 * Supplies localized UI strings for a back-to-game button and for contact and phone permission
 * prompts. It picks one of sixteen parallel translations using an index that is derived once from
 * the JVM default locale. The static text arrays are read directly by static getters. The three
 * arrays that embed the application name belong to a lazily created singleton, and their
 * initializers concatenate the static appName at construction time. So the app name passed to the
 * first getInstance call is the one that sticks; each appname-taking getter makes that call, and
 * later calls reuse the instance and ignore their argument.
 */
package com.daldavel.peppermint.util;

import java.util.Locale;

/**
 * Every text array shares one slot order, matching the values getCountryCode returns: 0 English, 1
 * Korean, 2 Simplified Chinese, 3 Traditional Chinese, 4 Japanese, 5 Russian, 6 French, 7 German,
 * 8 Spanish, 9 Portuguese, 10 Indonesian, 11 Malay, 12 Thai, 13 Vietnamese, 14 Italian, 15
 * Turkish.
 */
public class PeppermintLanguageResource {
	/**
	 * Set by the first getInstance call; it holds the three appName-dependent arrays that the
	 * phone and contacts getters read.
	 */
	private static PeppermintLanguageResource mInstance = null;
	/**
	 * Computed once when the class initializes, so a change of default locale after that point
	 * does not change any returned text.
	 */
	private static final int _countryCode = getCountryCode();
	/**
	 * Expected length of every text array. A getter whose array has a different length returns
	 * slot 0 instead of indexing by _countryCode. Adding a language therefore means adding an
	 * entry to every array, raising this count and extending getCountryCode together.
	 */
	private static final int LANGUGAE_COUNT = 16;
	
	/**
	 * Written by getInstance just before construction and read by the instance array initializers;
	 * if it is null, Java string concatenation embeds the text "null" in those messages.
	 */
	private static String appName;
	/**
	 * This and the next six arrays are static and do not depend on appName, so their getters work
	 * without getInstance ever being called.
	 */
	private static final String[] BACK_TO_GAME_TEXT = {
										    	"Back to Game", // English
										    	"Back to Game", // Korean
										    	"返回游戏", // Chinese (SC)
										    	"返回遊戲", // Chinese (TC)
										    	"ゲームへ戻る", // Japanese
										    	"Назад к игре", // Russian
									    		"Retour au jeu", // French
										    	"Zurück zum Spiel", // German
										    	"Back to Game", // Spanish
										    	"Back to Game", // Portugese
										    	"Back to Game", // Indonesian
										    	"Back to Game", // Malay
										    	"Back to Game", // Thai
										    	"Back to Game", // Vietnamese
										    	"Torna al gioco", // Italian
										    	"Oyuna geri dön", // Turkish
    };
	
	private static final String[] PERMISSION_OK_TEXT = {
		"OK", // english
		"확인", // korean
		"确认", // chinese
		"確認", // chinese(TC)
		"OK", // japanese
		"OK", // russian
		"OK", // french
		"OK", // german
		"OK", // spanish
		"OK", // portugese
		"OK", // indonesia
		"OK", // malay
		"OK", // thailand
		"OK", // vietnam
		"Consenti", // italian
		"İzin ver", //turkish
	};
	
	private static final String[] PERMISSION_SETTINGS_TEXT = {
		"Settings", // english
		"설정", // korean
		"设置", // chinese
		"設置", // chinese(TC)
		"設定", // japanese
		"Настройки", // russian
		"Paramètres", // french
		"Einstellungen", // german
		"Configuraciones", // spanish
		"Configuração", // portugese
		"Pengaturan", // indonesia
		"Tetapan", // malay
		"ตั้งค่า", // thailand
		"Cài Đặt", // vietnam
		"Impostazioni", // Italiano
		"Ayarlar", // TURKISH
	};
	
	private static final String[] PERMISSION_GET_ADDRESS_TEXT = {
		"Request permission to access the address book to update the Friend List.", // english
		"친구 목록 업데이트를 위해 주소록 접근 권한을 요청합니다.", // korean
		"为更新好友目录，将进行访问通讯录的权限申请。", // chinese
		"為了新增好友目錄, 請允許存取通訊錄", // chinese(TC)
		"友達リストをアップデートするために電話帳へのアクセスを要請します。", // japanese
		"Пожалуйста, выберите \"Разрешить\", чтобы обновить список друзей. ", // russian
		"Demande de permission d'accéder au carnet d'adresses pour mettre à jour la liste d'amis.", // french
		"Erbitte Zugriff auf Kontakte, um die Freundesliste aktualisieren zu können.", // german
		"Solicitar permiso para accesar el libro de direcciones para actualizar la Lista de Amigos.", // spanish
		"Solicite permissão para acessar o livro de endereço para atualizar a Lista de AMigos.", // portugese
		"Meminta izin untuk mengakses daftar kontak untuk update Daftar Teman.", // indonesia
		"Meminta kebenaran untuk mengakses kenalan untuk mengemaskini Senarai Kawan.", // malay
		"ยื่นขออนุญาตในการเข้าใช้ สมุดรายชื่อเพื่ออัพเดตรายชื่อเพื่อน", // thailand
		"Yêu cầu quyền truy cập vào danh bạ để tiến hành cập nhật Danh Sách Bạn Bè.", // vietnam
		"Abbiamo bisogno del permesso di accedere ai contatti per aggiornare la lista dei tuoi amici.", // italian
		"Arkadaş listesini güncellemek için adres defterine erişim onayına ihtiyacımız var.", // turkish
	};
	private static final String[] PERMISSION_REMIND_ADDRESS_TEXT = {
		"Please select \"Allow\" to update the Friend List.", // english
		"친구 목록을 업데이트 하려면 허용을 선택해주세요.", // korean
		"若要更新好友目录，请选择允许。", // chinese
		"如果要新增好友, 請選擇\"同意\"", // chinese(TC)
		"友達リストをアップデートするために\"許可\"を選択してください。", // japanese
		"Пожалуйста, выберите \"Разрешить\", чтобы обновить список друзей. ", // russian
		"Selectionne \"j'accepte\" pour mettre à jour la liste d'amis.", // french
		"Bitte wähle \u201eZulassen\", um deine Freundesliste zu aktualisieren.", // german
		"Favor de seleccionar \"Permitir\" para actualizar su Lista de Amigos.", // spanish
		"Por favor, selecione \"Permitir\" para atualizar a Lista de Amigos.", // portugese
		"Harap pilih \"Izinkan\" untuk update Daftar Teman", // indonesia
		"Sila pilih \"Benarkan\" untuk mengemaskini Senarai Kawan.", // malay
		"กรุณาเลือก \"อนุญาต\" เพื่ออัพเดตรายชื่อเพื่อน", // thailand
		"Vui lòng chọn \"Cho phép\" để cập nhật Danh Sách Bạn Bè.", // vietnam
		"Tocca \"Consenti\" per aggiornare la tua lista amici.", // italian
		"Lütfen 'İzin ver' butonuna basarak arkadaş listeni güncelle.", // turkish
	};
	private static final String[] PERMISSION_REQUEST_ALLOW_TEXT = {
		"Please give permission in the settings.", // english
		"설정에서 권한 승인을 해주세요.", // korean
		"请在设置中进行权限允许。", // chinese
		"請在\"設定\"開啟權限以便遊戲順利進行.", // chinese
		"設定で権限承認を行ってください。", // japanese
		"Пожалуйста, дайте разрешение в найстройках.", // russian
		"Donne la permission dans les paramètres.", // french
		"Bitte erteile die Erlaubnis in den Einstellungen.", // german
		"Favor de dar permiso en las configuraciones.", // spanish
		"Por favor, dê permissão nas configurações.", // portugese
		"Harap beri izin di pengaturan.", // indonesia
		"Sila berikan kebenaran dalam tetapan.", // malay
		"กรุณาอนุญาตเข้าใช้งานใน การตั้งค่า", // thailand
		"Vui lòng cấp quyền ở mục cài đặt", // vietnam
		"Completa l'impostazione dei tuoi permessi.", // italian
		"Lütfen onay ayarlarını tamamla.", //turkish
	};
	private static final String[] PERMISSION_REQUEST_TEXT = {
		"Request Permission", // english
		"권한 요청", // korean
		"权限申请", // chinese(SC)
		"權限申請", // chinese
		"要請許可", // japanese
		"Запрос на разрешение", // russian
		"Demande de permission", // french
		"Erlaubnis anfragen", // german
		"Solicitar Permiso", // spanish
		"Solicitar Permissão", // portugese
		"Meminta Izin", // indonesia
		"Meminta Kebenaran", // malay
		"ยื่นขออนุุญาต", // thailand
		"Yêu Cầu Cấp Quyền", // vietnam
		"Richiesta permesso", // italian
		"İzin talebi", // turkish
	};
	
	/**
	 * Instance-level because its entries concatenate appName, which must already be set when the
	 * object is built; with appName "Game", slot 0 reads "Allow access to the phone to connect it
	 * with Game.".
	 */
	private String[] PERMISSION_REQUEST_PHONE_TEXT = {
		"Allow access to the phone to connect it with " + appName + ".", // english
		"주소록 연동을 위해 " + appName + "의 전화 권한을 허용해주세요.", // korean
		"为同步通讯录，请允许"+appName+"的电话访问权限。", // chinese(SC)
		"為同步通訊錄，請允許"+appName+"的電話讀取權限。", // chinese
		"電話帳の連動のため"+appName+"の電話へのアクセスを許可します。", // japanese
		"Подтвердите доступ к Вашему устройству для соединения с "+appName+".", // russian
		"Permettre l'accès au téléphone pour se connecter à "+appName+".", // french
		"Zugriff auf das Gerät erlauben, um dieses mit " + appName + " zu verbinden.", // german
		"Permitir acceso al teléfono para conectarlo al " +appName+".", // spanish
		"Permitir acesso ao telefone para conectar com " +appName+".", // portugese
		"Izinkan akses ke perangkat untuk menyambungkan dengan " +appName+".", // indonesia
		"Benarkan akses kepada\u00a0telefon untuk menyambungkannya kepada " +appName+".", // malay
		"อนุญาตให้เข้าถึง โทรศัพท์ เพื่อเชื่อมต่อกับ "+appName+".", // thailand
		"Cho phe\u0301p truy c\u00e2\u0323p \u0111i\u00ea\u0323n thoa\u0323i \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+".", // vietnam
		"Dai l'accesso alla funzione Telefono per sincronizzare i contatti. " + appName, // italian
		"Adres defteri senkronu için lütfen telefon özelliğine erişim izni ver. " + appName, // turkish
	};
	
	/**
	 * Like the phone text, its entries are fixed with whatever appName held at construction and do
	 * not follow later getInstance arguments.
	 */
	private String[] PERMISSION_REQUEST_CONTACTS_TEXT = {
		"Allow access to the address book to connect it with " +appName+ " .", // english
		"주소록 연동을 위해 "+appName+"의 주소록 권한을 허용해주세요.", // korean
		"为同步通讯录，请允许"+appName+"的通讯录访问权限。", // chinese(SC)
		"為同步通訊錄，請允許"+appName+"的通訊錄讀取權限。", // chinese
		"電話帳の連動のため" +appName+"の電話帳へのアクセスを許可します。", // japanese
		"Подтвердите доступ к Вашим контактам для соединения с "+appName+" .", // russian
		"Permettre l'accès au carnet d'adresse pour se connecter à "+appName+" .", // french
		"Zugriff auf die Kontaktliste erlauben, um diese mit " +appName+" zu verbinden.", // german
		"Permitir acceso al libro de contactos para conectarlo con " +appName+" .", // spanish
		"Permitir acesso ao livro de endereços para conectar com " +appName+" .", // portugese
		"Izinkan akses ke Kontak untuk menyambungkan dengan " +appName+" .", // indonesia
		"Benarkan akses kepada kenalan untuk menyambungkannya kepada " +appName+" .", // malay
		"อนุญาตให้เข้าถึง สมุดรายชื่อ เพื่อเชื่อมต่อกับ " +appName+" .", // thailand
		"Cho phe\u0301p truy c\u00e2\u0323p danh ba\u0323 \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+" .", // vietnam
		"Dai l'accesso ai contatti per sincronizzare i contatti. " + appName, // italian
		"Adres defteri senkronu için lütfen adres defterine erişim izni ver. " + appName, // turkish
	};
	
	/**
	 * Combined phone-and-contacts wording, built the same way as the two arrays above.
	 */
	private String[] PERMISSION_REQUEST_PHONE_CONTACTS_TEXT = {
			"Allow access to the address book and phone to connect it with " +appName+".", // english
			"주소록 연동을 위해 "+ appName+"의 전화, 주소록 권한을 허용해주세요.", // korean
			"为同步通讯录，请允许"+appName+"的电话、通讯录访问权限。", // chinese(SC)
			"為同步通訊錄，請允許"+appName+"的電話、通訊錄讀取權限。", // chinese
			"電話帳の連動のため"+appName+"の電話と電話帳へのアクセスを許可します。", // japanese
			"Подтвердите доступ к Вашим контактам и устройству для соединения с "+appName+".", // russian
			"Permettre l'accès au carnet d'adresse et au téléphone pour se connecter à "+appName+".", // french
			"Zugriff auf die Kontaktliste und das Gerät erlauben, um diese mit " +appName+" zu verbinden.", // german
			"Permitir acceso al libro de contactos y el teléfono para conectarlo al " +appName+".", // spanish
			"Permitir acesso ao livro de endereços e telefone para conectar com " +appName+".", // portugese
			"Izinkan akses ke Kontak dan perangkat untuk menyambunkan dengan " +appName+".", // indonesia
			"Benarkan akses kepada kenalan dan telefon\u00a0untuk menyambungkannya kepada " +appName+".", // malay
			"อนุญาตให้เข้าถึง สมุดรายชื่อและโทรศัพท์ เพื่อเชื่อมต่อกับ " +appName+".", // thailand
			"Cho phe\u0301p truy c\u00e2\u0323p danh ba\u0323 va\u0300 \u0111i\u00ea\u0323n thoa\u0323i \u0111\u00ea\u0309 k\u00ea\u0301t n\u00f4\u0301i v\u01a1\u0301i "+appName+".", // vietnam
			"Dai l'accesso al Telefono e ai contatti per sincronizzare i contatti. " + appName, // italian
			"Adres defteri senkronu için lütfen telefon özelliği ve adres defterine erişim izni ver. " + appName, // turkish
		};

	/**
	 * Ensures the singleton exists, then returns the locale slot. Only the appname from the very
	 * first getInstance call across all three of these methods appears in the text.
	 */
	public static String getRequestPhoneText(String appname) {
		PeppermintLanguageResource peppermintLang = getInstance(appname);
		// With 16 entries and a Japanese default locale (_countryCode 4), this returns the
		// Japanese sentence; an array of any other length returns the English slot 0.
		return peppermintLang.PERMISSION_REQUEST_PHONE_TEXT.length != LANGUGAE_COUNT ? peppermintLang.PERMISSION_REQUEST_PHONE_TEXT[0] : peppermintLang.PERMISSION_REQUEST_PHONE_TEXT[_countryCode];
	}
	public static String getRequestContactsText(String appname) {
		PeppermintLanguageResource peppermintLang = getInstance(appname);
		return peppermintLang.PERMISSION_REQUEST_CONTACTS_TEXT.length != LANGUGAE_COUNT ? peppermintLang.PERMISSION_REQUEST_CONTACTS_TEXT[0] : peppermintLang.PERMISSION_REQUEST_CONTACTS_TEXT[_countryCode];
	}
	public static String getRequestPhoneNContactsText(String appname) {
		PeppermintLanguageResource peppermintLang = getInstance(appname);
		return peppermintLang.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT.length != LANGUGAE_COUNT ? peppermintLang.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[0] : peppermintLang.PERMISSION_REQUEST_PHONE_CONTACTS_TEXT[_countryCode];
	}
	
	/**
	 * No instance is needed because the array is static; a zh_TW default locale gives index 3, so
	 * this returns "返回遊戲".
	 */
	public static String getBacktoGameText() {
		return BACK_TO_GAME_TEXT.length != LANGUGAE_COUNT ? BACK_TO_GAME_TEXT[0] : BACK_TO_GAME_TEXT[_countryCode];
	}
	
	/**
	 * Same length-check-then-index pattern as the other static getters; Korean (index 1) yields
	 * "확인".
	 */
	public static String getPermissionOkText() {
		return PERMISSION_OK_TEXT.length != LANGUGAE_COUNT ? PERMISSION_OK_TEXT[0] : PERMISSION_OK_TEXT[_countryCode];
	}
	public static String getPermissionSettingsText() {
		return PERMISSION_SETTINGS_TEXT.length != LANGUGAE_COUNT ? PERMISSION_SETTINGS_TEXT[0] : PERMISSION_SETTINGS_TEXT[_countryCode];
	}
	public static String getPermissionAddressText() {
		return PERMISSION_GET_ADDRESS_TEXT.length != LANGUGAE_COUNT ? PERMISSION_GET_ADDRESS_TEXT[0] : PERMISSION_GET_ADDRESS_TEXT[_countryCode];
	}
	public static String getPermissionRemindAddressText() {
		return PERMISSION_REMIND_ADDRESS_TEXT.length != LANGUGAE_COUNT ? PERMISSION_REMIND_ADDRESS_TEXT[0] : PERMISSION_REMIND_ADDRESS_TEXT[_countryCode];
	}
	/**
	 * Text asking the user to grant the permission from the settings screen; the lookup is
	 * identical to the other static getters.
	 */
	public static String getPermissionRquestAllowText() {
		return PERMISSION_REQUEST_ALLOW_TEXT.length != LANGUGAE_COUNT ? PERMISSION_REQUEST_ALLOW_TEXT[0] : PERMISSION_REQUEST_ALLOW_TEXT[_countryCode];
	}
	public static String getPermissionRquestText() {
		return PERMISSION_REQUEST_TEXT.length != LANGUGAE_COUNT ? PERMISSION_REQUEST_TEXT[0] : PERMISSION_REQUEST_TEXT[_countryCode];
	}
	
	/**
	 * Lazily creates the shared instance. When mInstance is already set, the appname argument is
	 * not used at all, so a different name passed later has no effect on any text.
	 */
	public static PeppermintLanguageResource getInstance(String appname) {
		if(mInstance == null ) {
			synchronized( PeppermintLanguageResource.class ) {
				// Must precede construction, because the array fields read appName while the
				// object is being built; swapping these two lines would bake the previous value
				// into every message.
				appName = appname;
				mInstance = new PeppermintLanguageResource(); 
			}				
		}		
		return mInstance;
	}
	
	// Maps the device locale to an index into the text arrays above.
	private static int getCountryCode() {
        // Taken from Locale.getDefault(), so the result reflects the default locale at class
        // initialization only.
        String deviceLanguage = Locale.getDefault().getLanguage();
        // Used only to split Chinese into Simplified and Traditional; every other language ignores
        // the country.
        String deviceCountry = Locale.getDefault().getCountry();
        
        if ( deviceLanguage==null ) {
        	deviceLanguage = "en";
        }
		// Stays 0 (English) for any language not matched below; for example, Dutch "nl" falls
		// through every branch.
		int result = 0; 
		
		// Comparisons ignore case, so "EN" and "en" both select slot 0.
		if( deviceLanguage.equalsIgnoreCase("en") ) {
			result = 0;
		}
		else if( deviceLanguage.equalsIgnoreCase("ko") ) {
			result = 1; 
		}
		else if( deviceLanguage.equalsIgnoreCase("zh") ) {
			// The country decides the script: zh_TW and zh_HK map to Traditional Chinese slot 3,
			// and any other Chinese locale, such as zh_CN, maps to Simplified slot 2.
			if(deviceCountry.equalsIgnoreCase("tw") || deviceCountry.equalsIgnoreCase("hk"))
				result = 3; 
			else
				result = 2; 
		}
		else if( deviceLanguage.equalsIgnoreCase("ja") ) {
			result = 4;
		}
		else if( deviceLanguage.equalsIgnoreCase("ru") ) {
			result = 5;
		}
		else if( deviceLanguage.equalsIgnoreCase("fr") ) {
			result = 6;
		}
		else if( deviceLanguage.equalsIgnoreCase("de") ) {
			result = 7;
		}
		else if( deviceLanguage.equalsIgnoreCase("es") ) {
			result = 8;
		}
		else if( deviceLanguage.equalsIgnoreCase("pt") ) {
			// Portuguese maps to slot 9 whatever the country, so pt_BR and pt_PT receive the same
			// text.
			result = 9;
		}
		else if( deviceLanguage.equalsIgnoreCase("id") || deviceLanguage.equalsIgnoreCase("in") ) {
			// Android's Locale reports Indonesian under its legacy code "in".
			result = 10;
		}
		else if( deviceLanguage.equalsIgnoreCase("ms") ) {
			result = 11;
		}
		else if( deviceLanguage.equalsIgnoreCase("th") ) {
			result = 12;
		}
		else if( deviceLanguage.equalsIgnoreCase("vi") ) {
			result = 13;
		}
		else if( deviceLanguage.equalsIgnoreCase("it") ) {
			result = 14;
		}
		else if( deviceLanguage.equalsIgnoreCase("tr") ) {
			result = 15;
		}
				
		// Each branch assigns a value from 0 to 15, so the result always lies within the 16-slot
		// arrays.
		return result;
	}
}
