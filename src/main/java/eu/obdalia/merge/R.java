package eu.obdalia.merge;

@SuppressWarnings("unused")
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int darkOnPrimary = 2131034171;
        public static int darkPrimary = 2131034172;
        public static int darkgray = 2131034173;
        public static int ic_launcher_background = 2131034222;
        public static int lightOnPrimary = 2131034223;
        public static int lightPrimary = 2131034224;
        public static int white = 2131034904;
    }

    public static final class drawable {
        private drawable() {}

        public static int award = 2131165305;
        public static int border = 2131165306;
        public static int close = 2131165315;
        public static int discord = 2131165340;
        public static int empty = 2131165341;
        public static int game_12 = 2131165342;
        public static int game_hard = 2131165343;
        public static int game_normal = 2131165344;
        public static int hexagon = 2131165347;
        public static int high_score = 2131165348;
        public static int locked = 2131165368;
        public static int menu = 2131165390;
        public static int month = 2131165391;
        public static int play = 2131165443;
        public static int plus = 2131165444;
        public static int rotate_left = 2131165445;
        public static int rotate_right = 2131165446;
        public static int supporter = 2131165447;
        public static int web = 2131165451;
        public static int year = 2131165452;
        public static int yearplus = 2131165453;
    }

    public static final class font {
        private font() {}

        public static int protestriot_regular = 2131230720;
    }

    public static final class id {
        private id() {}

        public static int aboutVersion = 2131296270;
        public static int bottomGuideline = 2131296357;
        public static int eogAgain = 2131296446;
        public static int eogHighScore = 2131296447;
        public static int eogMenu = 2131296448;
        public static int eogScore = 2131296449;
        public static int eogText = 2131296450;
        public static int gameTypeCancel = 2131296472;
        public static int helpClose = 2131296482;
        public static int initMatch = 2131296501;
        public static int levelClose = 2131296513;
        public static int levelMaxTile = 2131296514;
        public static int levelNextTiles = 2131296515;
        public static int levelTitle = 2131296516;
        public static int mainBoard = 2131296524;
        public static int mainGameType = 2131296525;
        public static int mainLevel = 2131296526;
        public static int mainMenu = 2131296527;
        public static int menuClose = 2131296554;
        public static int menuDiscordJoin = 2131296555;
        public static int menuDiscordOpen = 2131296556;
        public static int menuLingonberryGames = 2131296557;
        public static int menuMergeWebPage = 2131296558;
        public static int menuNewGame = 2131296559;
        public static int menuScore = 2131296560;
        public static int menuSupporter = 2131296561;
        public static int new12Button = 2131296606;
        public static int new12Img = 2131296607;
        public static int new12Locked = 2131296608;
        public static int new12Text = 2131296609;
        public static int newHardButton = 2131296610;
        public static int newHardImg = 2131296611;
        public static int newHardText = 2131296612;
        public static int newNormalButton = 2131296613;
        public static int newNormalImg = 2131296614;
        public static int newNormalText = 2131296615;
        public static int newSmallButton = 2131296616;
        public static int newSmallImg = 2131296617;
        public static int newSmallLocked = 2131296618;
        public static int newSmallText = 2131296619;
        public static int newSupporterButton = 2131296620;
        public static int newSupporterImg = 2131296621;
        public static int newSupporterText = 2131296622;
        public static int newTitle = 2131296623;
        public static int nextBoard = 2131296624;
        public static int nextInfoClose = 2131296625;
        public static int nextPossibleTiles = 2131296626;
        public static int possibleNextEliminate = 2131296668;
        public static int rot_left = 2131296682;
        public static int rot_right = 2131296683;
        public static int score12Button = 2131296690;
        public static int score12Img = 2131296691;
        public static int score12Text = 2131296692;
        public static int scoreClose = 2131296693;
        public static int scoreHardButton = 2131296694;
        public static int scoreHardImg = 2131296695;
        public static int scoreHardText = 2131296696;
        public static int scoreNormalButton = 2131296697;
        public static int scoreNormalImg = 2131296698;
        public static int scoreNormalText = 2131296699;
        public static int scoreSmallButton = 2131296700;
        public static int scoreSmallImg = 2131296701;
        public static int scoreSmallText = 2131296702;
        public static int scoreText = 2131296703;
        public static int scoreTitle = 2131296704;
        public static int settingMaxDialog = 2131296724;
        public static int settingSound = 2131296725;
        public static int siClose = 2131296732;
        public static int siSignIn = 2131296733;
        public static int supClose = 2131296766;
        public static int supText = 2131296767;
        public static int supThanks = 2131296768;
        public static int supTitle = 2131296769;
        public static int supYearButton = 2131296770;
        public static int supYearImg = 2131296771;
        public static int supYearText = 2131296772;
        public static int vertGuideline4 = 2131296828;
        public static int vertGuideline6 = 2131296829;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131492892;
        public static int fragment_end_of_game = 2131492909;
        public static int fragment_help = 2131492910;
        public static int fragment_menu = 2131492911;
        public static int fragment_new_game_type = 2131492912;
        public static int fragment_new_max = 2131492913;
        public static int fragment_next_info = 2131492914;
        public static int fragment_scores = 2131492915;
        public static int fragment_sign_in = 2131492916;
        public static int fragment_supporter = 2131492917;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;
    }

    public static final class raw {
        private raw() {}

        public static int achievement_1c7_715067_7155498_lq = 2131755008;
        public static int click_0c22_171697_2514850_lq = 2131755009;
        public static int game_over_382310_5421751_lq = 2131755014;
        public static int plopp_266945_5012562_lq = 2131755015;
        public static int swish_13 = 2131755016;
    }

    public static final class string {
        private string() {}

        public static int aboutLinks = 2131820571;
        public static int aboutText = 2131820572;
        public static int aboutTitle = 2131820573;
        public static int app_name = 2131820575;
        public static int dialogClose = 2131820612;
        public static int dialogOk = 2131820613;
        public static int discordJoin = 2131820614;
        public static int discordOpen = 2131820615;
        public static int discordTitle = 2131820616;
        public static int eogLevel = 2131820617;
        public static int eogPersonalHighScore = 2131820618;
        public static int gameOver = 2131820624;
        public static int gameType12 = 2131820625;
        public static int gameType12Info = 2131820626;
        public static int gameTypeHard = 2131820627;
        public static int gameTypeNTilesInfo = 2131820628;
        public static int gameTypeNormal = 2131820629;
        public static int gameTypeSmall = 2131820630;
        public static int gameTypeSmallInfo = 2131820631;
        public static int game_services_project_id = 2131820632;
        public static int helpBonusMergeMany = 2131820633;
        public static int helpBonuses = 2131820634;
        public static int helpDrag = 2131820635;
        public static int helpGetAndRotate = 2131820636;
        public static int helpHowToPlayTitle = 2131820637;
        public static int helpMerge = 2131820638;
        public static int helpScoringInfo = 2131820639;
        public static int helpScoringTitle = 2131820640;
        public static int helpTitle = 2131820641;
        public static int lingonberryGames = 2131820645;
        public static int lingonberryGamesInfo = 2131820646;
        public static int loading = 2131820647;
        public static int menu = 2131820686;
        public static int menuGameTitle = 2131820687;
        public static int menuScoreTitle = 2131820688;
        public static int mergeWebPage = 2131820689;
        public static int mergeWebPageInfo = 2131820690;
        public static int newGameWarning = 2131820753;
        public static int personalMax = 2131820759;
        public static int possibleNextEliminate = 2131820761;
        public static int possibleNextInfo = 2131820762;
        public static int possibleNextTitle = 2131820763;
        public static int scoreButton = 2131820764;
        public static int scoreText = 2131820765;
        public static int scoreTitle = 2131820766;
        public static int settingShowMaxDialog = 2131820771;
        public static int settingSound = 2131820772;
        public static int settingsTitle = 2131820773;
        public static int signInAloneButton = 2131820776;
        public static int signInAloneNote = 2131820777;
        public static int signInButton = 2131820778;
        public static int signInInfo = 2131820779;
        public static int signInTitle = 2131820780;
        public static int startNewGame = 2131820781;
        public static int supporterExpired = 2131820783;
        public static int supporterInfo = 2131820784;
        public static int supporterOneTimeBuy = 2131820785;
        public static int supporterTitle = 2131820786;
        public static int supporterUntil = 2131820787;
        public static int supporterYear = 2131820788;
        public static int supporterYearCost = 2131820789;
        public static int supporterYearExtend = 2131820790;
        public static int supporterYearExtendCost = 2131820791;
        public static int unknown = 2131820792;
        public static int versionText = 2131820793;
        public static int linkDiscordJoin = 2131820794;
        public static int linkDiscordOpen = 2131820795;
        public static int linkGames = 2131820796;
        public static int linkMergeWebPage = 2131820797;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Merge = 2131886200;
        public static int MenuHeading = 2131886391;
        public static int MyButton = 2131886392;
        public static int Theme_Merge = 2131886717;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017154;
    }
}
