package com.dorrovex.blade;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int dlc_downloading_percentage_info=0x7f0a0004;
        public static final int dlc_low_space=0x7f0a0005;
        public static final int performance_entries=0x7f0a0000;
        public static final int performance_values=0x7f0a0001;
        public static final int resolution_entries=0x7f0a0002;
        public static final int resolution_values=0x7f0a0003;
    }
    public static final class color {
        public static final int default_background=0x7f080017;
    }
    public static final class drawable {
        public static final int download_01=0x7f020033;
        public static final int download_02=0x7f020034;
        public static final int ic_launcher=0x7f020035;
        public static final int splash=0x7f02005b;
    }
    public static final class id {
        public static final int downloadbar=0x7f0d003d;
        public static final int downloadbg=0x7f0d003a;
        public static final int downloadpercent=0x7f0d003e;
        public static final int downloadtext=0x7f0d003b;
        public static final int downloadtext1=0x7f0d003c;
    }
    public static final class layout {
        public static final int download_activity3=0x7f030006;
    }
    public static final class string {
        public static final int Apply_Button=0x7f070053;
        public static final int BinaryUpdateMessage=0x7f07003e;
        public static final int CheckLicense=0x7f07002e;
        public static final int Checksum_Failed=0x7f070031;
        public static final int Composite_Failed=0x7f070033;
        public static final int CouldntConnect_Failed=0x7f070035;
        public static final int DownloadManualURL=0x7f07002b;
        public static final int Download_Failed=0x7f070030;
        public static final int Downloaded=0x7f070042;
        public static final int Downloading=0x7f070037;
        public static final int Error=0x7f070026;
        public static final int Exit=0x7f07003d;
        public static final int File=0x7f070040;
        public static final int Init_Failed=0x7f070027;
        public static final int InstallDirectory=0x7f070043;
        public static final int MemNotEnough=0x7f07002d;
        public static final int No=0x7f07003a;
        public static final int NoConnectionOrExpansions=0x7f07002c;
        public static final int NoLicense=0x7f07002f;
        public static final int NoNetwork_Failed=0x7f070034;
        public static final int NoSDCard=0x7f07002a;
        public static final int NotEnoughSpace=0x7f070029;
        public static final int OpenGL_Failed=0x7f070028;
        public static final int Out_Of_Memory=0x7f07004e;
        public static final int PerformancePref_Key=0x7f070051;
        public static final int ResolutionPref_Key=0x7f070052;
        public static final int Retry=0x7f07003c;
        public static final int Set_Preference=0x7f070050;
        public static final int SplitFile=0x7f070041;
        public static final int SyncFile_Failed=0x7f070032;
        public static final int Text_Button_Cancel=0x7f07004c;
        public static final int Text_Button_Cancel_Verify=0x7f07004d;
        public static final int Text_Button_Pause=0x7f07004a;
        public static final int Text_Button_Resume=0x7f07004b;
        public static final int Text_Button_Resume_Cellular=0x7f070046;
        public static final int Text_Paused_Cellular=0x7f070044;
        public static final int Text_Paused_Cellular_2=0x7f070045;
        public static final int Text_Validation_Complete=0x7f070048;
        public static final int Text_Validation_Failed=0x7f070049;
        public static final int Text_Verifying_Download=0x7f070047;
        public static final int UnknownError_Failed=0x7f070036;
        public static final int UpdateMessageBox=0x7f070038;
        public static final int WifiMessageBox=0x7f07003b;
        public static final int WifiSettings=0x7f07003f;
        public static final int Wifi_Disabled=0x7f07004f;
        public static final int Yes=0x7f070039;
        public static final int want_to_exit=0x7f070062;
        public static final int error_invalid_access=0x7f070061;
        public static final int ok_button=0x7f07005f;
        public static final int error_version_check=0x7f070060;
        public static final int external_sdcard_not_mounted=0x7f07005e;
        public static final int service_state_need_grade=0x7f070063;
        public static final int dlc_download_failed_need_more_space=0x7f07005d;
        public static final int dlc_download_failed_geturl=0x7f07005c;
        public static final int dlc_download_failed_alert=0x7f07005b;
        public static final int dlc_download_failed=0x7f07005a;
        public static final int dlc_download_stop=0x7f070059;
        public static final int dlc_download_continue=0x7f070058;
        public static final int wifi_disabled=0x7f070057;
        public static final int dlc_unzipping=0x7f070056;
        public static final int dlc_download_done=0x7f070055;
        public static final int dlc_downloading=0x7f070054;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060005;
        /** Application theme. */
        public static final int AppTheme=0x7f060006;
    }
}
