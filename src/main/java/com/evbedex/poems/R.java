package com.evbedex.poems;

/**
 * 资源 ID 常量类
 */
public final class R {
    
    private R() {}
    
    public static final class layout {
        public static int activity_main = 0x7f0b001d;
        public static int activity_settings = 0x7f0b001e;
        public static int activity_lock = 0x7f0b001c;
        
        private layout() {}
    }
    
    public static final class xml {
        public static int accessibility_service_config = 0x7f110000;
        
        private xml() {}
    }
    
    public static final class string {
        public static int app_name = 0x7f0e001e;
        public static int accessibility_label = 0x7f0e001c;
        public static int accessibility_desc = 0x7f0e001b;
        
        private string() {}
    }
    
    public static final class id {
        // 主界面
        public static int tvHistory = 0x7f0801cf;
        public static int etPoemCount = 0x7f0800b0;
        public static int etUnitCount = 0x7f0800b1;
        public static int tvGrade = 0x7f0801cd;
        public static int btnHint = 0x7f08005e;
        public static int tvHint = 0x7f0801ce;
        public static int layoutLines = 0x7f0800e3;
        public static int btnSpeak = 0x7f080062;
        public static int btnGradeDown = 0x7f08005c;
        public static int btnGradeUp = 0x7f08005d;
        public static int tvStatus = 0x7f0801d4;
        public static int btnSettings = 0x7f080061;
        public static int btnReset = 0x7f08005f;
        
        // 设置界面
        public static int etLimit = 0x7f0800ac;
        public static int etBuffer = 0x7f0800ab;
        public static int btnSave = 0x7f080060;
        public static int tvUsage = 0x7f0801d5;
        public static int btnChangePwd = 0x7f08005b;
        public static int btnBookSwitch = 0x7f08005a;
        public static int etWhitelistPkg = 0x7f0800b2;
        public static int btnAddWhitelist = 0x7f080058;
        public static int whiteListLayout = 0x7f0801e2;
        public static int btnBack = 0x7f080059;
        public static int tvProgress = 0x7f0801d3;
        public static int btnTestLock = 0x7f080063;
        
        // 密码对话框
        public static int etOldPwd = 0x7f0800ae;
        public static int etNewPwd = 0x7f0800ad;
        
        // 锁定界面
        public static int tvPoemTitle = 0x7f0801d2;
        public static int tvLine = 0x7f0801d0;
        public static int scrollLines = 0x7f08016c;
        public static int contentLayout = 0x7f08007b;
        public static int tvLockHint = 0x7f0801d1;
        public static int btnUnlock = 0x7f080064;
        public static int etPassword = 0x7f0800af;
        public static int progressBar = 0x7f080156;
        
        private id() {}
    }
    
    public static final class style {
        public static int Theme_PoemLock = 0x7f0f0274;
        public static int Theme_PoemLock_Lock = 0x7f0f0275;
        
        private style() {}
    }
}
