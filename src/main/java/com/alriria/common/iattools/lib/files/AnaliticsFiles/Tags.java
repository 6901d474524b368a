package com.alriria.common.iattools.lib.files.AnaliticsFiles;

import c.a.a.a.n;
import c.a.a.a.r;

@n
public class Tags {
    @r("Card_Options_StartHere")
    public String cardOptionsStartHere;
    @r("TorqueSequence_SP_UnFavorited")
    public String torqueSequenceSpUnFavorited;
    @r("FeedbackPrompt_Yes")
    public String feedbackPromptYes;
    @r("Card_Options_Reorder")
    public String cardOptionsReorder;
    @r("TorqueSequence_SP_NotConnected")
    public String torqueSequenceSpNotConnected;
    @r("FeedbackPrompt_No")
    public String feedbackPromptNo;
    @r("Card_Options_Edit")
    public String cardOptionsEdit;
    @r("NotConnected_SP_Save")
    public String notConnectedSpSave;
    @r("FeedbackPrompt_NotNow")
    public String feedbackPromptNotNow;
    @r("Card_Options_QT_Edit")
    public String cardOptionsQtEdit;
    @r("NotConnected_SP_UpdateFavorite")
    public String notConnectedSpUpdateFavorite;
    @r("Feedback_Back")
    public String feedbackBack;
    @r("Card_Options_Delete")
    public String cardOptionsDelete;
    @r("NotConnected_SP_ExitWithoutSaving")
    public String notConnectedSpExitWithoutSaving;
    @r("TWInfo_ForgetTool")
    public String twInfoForgetTool;
    @r("NotConnected_SP_Cancel")
    public String notConnectedSpCancel;
    @r("TWInfo_UserManual")
    public String twInfoUserManual;
    @r("TorqueSequence_MP_Next")
    public String torqueSequenceMpNext;
    @r("TWInfo_ResetTool")
    public String twInfoResetTool;
    @r("TorqueSequence_MP_Previous")
    public String torqueSequenceMpPrevious;
    @r("ResetTool_Reset")
    public String resetToolReset;
    @r("TorqueSequence_MP_CardCount")
    public String torqueSequenceMpCardCount;
    /**
     * The key uses a lowercase "cancel", unlike the other Cancel keys, while the field name
     * capitalises it. Keep the string exactly as written.
     */
    @r("ResetTool_cancel")
    public String resetToolCancel;
    @r("TorqueSequence_MP_BoltCount")
    public String torqueSequenceMpBoltCount;
    @r("TWInfo_Close")
    public String twInfoClose;
    @r("TorqueSequence_MP_BoltDirect")
    public String torqueSequenceMpBoltDirect;
    @r("History_Events_AllList")
    public String historyEventsAllList;
    @r("TorqueSequence_MP_Unit")
    public String torqueSequenceMpUnit;
    @r("History_Events_SinglePassList")
    public String historyEventsSinglePassList;
    @r("TorqueSequence_MP_Angle")
    public String torqueSequenceMpAngle;
    @r("History_Events_MultiPassList")
    public String historyEventsMultiPassList;
    @r("TorqueSequence_MP_Start")
    public String torqueSequenceMpStart;
    /**
     * Both the key and the field keep the lowercase "b" in "FilterbyDate", and the same spelling
     * recurs in the other FilterbyDate keys.
     */
    @r("History_Events_FilterbyDate")
    public String historyEventsFilterbyDate;
    @r("TorqueSequence_MP_Favorited")
    public String torqueSequenceMpFavorited;
    @r("History_Events_CreateReport")
    public String historyEventsCreateReport;
    @r("TorqueSequence_MP_UnFavorited")
    public String torqueSequenceMpUnFavorited;
    @r("CreateReport_ReportType")
    public String createReportReportType;
    @r("TorqueSequence_MP_NotConnected")
    public String torqueSequenceMpNotConnected;
    /**
     * Here the key has "Typeof" but the field has "TypeOf", so the field name does not reproduce
     * the key's case.
     */
    @r("CreateReport_TypeofJob")
    public String createReportTypeOfJob;
    @r("NotConnected_MP_Save")
    public String notConnectedMpSave;
    @r("CreateReport_StartDate")
    public String createReportStartDate;
    @r("NotConnected_MP_UpdateFavorite")
    public String notConnectedMpUpdateFavorite;
    @r("CreateReport_EndDate")
    public String createReportEndDate;
    @r("NotConnected_MP_ExitWithoutSaving")
    public String notConnectedMpExitWithoutSaving;
    @r("CreateReport_Done")
    public String createReportDone;
    @r("NotConnected_MP_Cancel")
    public String notConnectedMpCancel;
    @r("CreateReport_Export")
    public String createReportExport;
    @r("TorqueSequence_QT_BoltDirect")
    public String torqueSequenceQtBoltDirect;
    @r("History_CreatedJobs_AllList")
    public String historyCreatedJobsAllList;
    @r("TorqueSequence_QT_Unit")
    public String torqueSequenceQtUnit;
    @r("History_CreatedJobs_SinglePassList")
    public String historyCreatedJobsSinglePassList;
    @r("TorqueSequence_QT_Angle")
    public String torqueSequenceQtAngle;
    @r("History_CreatedJobs_MultiPassList")
    public String historyCreatedJobsMultiPassList;
    @r("TorqueSequence_QT_Start")
    public String torqueSequenceQtStart;
    @r("History_CreatedJobs_FilterbyDate")
    public String historyCreatedJobsFilterbyDate;
    @r("TorqueSequence_QT_Favorited")
    public String torqueSequenceQtFavorited;
    /**
     * The field name lowercases the final "PP" of the key, so the key string is the reliable thing
     * to search for.
     */
    @r("Agree_ToU_PP")
    public String agreeToUPp;
    @r("History_CreatedJobs_Options")
    public String historyCreatedJobsOptions;
    @r("TorqueSequence_QT_UnFavorited")
    public String torqueSequenceQtUnFavorited;
    @r("Add_Product_HomeScreen")
    public String addProductHomeScreen;
    @r("History_CreatedJobs_Options_Start")
    public String historyCreatedJobsOptionsStart;
    @r("TorqueSequence_QT_NotConnected")
    public String torqueSequenceQtNotConnected;
    @r("Add_Product_Hamburger_1st")
    public String addProductHamburger1st;
    @r("History_CreatedJobs_Options_Edit")
    public String historyCreatedJobsOptionsEdit;
    @r("NotConnected_QT_Save")
    public String notConnectedQtSave;
    @r("Add_Product_Hamburger_Additional")
    public String addProductHamburgerAdditional;
    @r("History_CreatedJobs_CreateReport")
    public String historyCreatedJobsCreateReport;
    @r("NotConnected_QT_UpdateFavorite")
    public String notConnectedQtUpdateFavorite;
    @r("Serial_Number")
    public String serialNumber;
    @r("FilterbyDate_Events_Cancel")
    public String filterbyDateEventsCancel;
    @r("NotConnected_QT_ExitWithoutSaving")
    public String notConnectedQtExitWithoutSaving;
    @r("Pairing_Success")
    public String pairingSuccess;
    @r("FilterbyDate_Events_OK")
    public String filterbyDateEventsOk;
    @r("NotConnected_QT_Cancel")
    public String notConnectedQtCancel;
    /**
     * Despite "Count" in the key, this is a String like every other field, as are the other Count
     * keys. Nothing in this class holds or checks a number.
     */
    @r("Pairing_Success_TWCount")
    public String pairingSuccessTwCount;
    @r("FilterbyDate_CreatedJobs_Cancel")
    public String filterbyDateCreatedJobsCancel;
    @r("EditNoConnection_QT_Continue")
    public String editNoConnectionQtContinue;
    @r("Pairing_Failed_TryAgain")
    public String pairingFailedTryAgain;
    @r("FilterbyDate_CreatedJobs_OK")
    public String filterbyDateCreatedJobsOk;
    /**
     * This is a separate key from EditNoConnection_QT_Continue above, which carries the QT
     * segment. The two fields are independent.
     */
    @r("EditNoConnection_Continue")
    public String editNoConnectionContinue;
    @r("Pairing_Failed_Cancel")
    public String pairingFailedCancel;
    @r("TorqueSequence_SinglePass")
    public String torqueSequenceSinglePass;
    @r("HamburgerMenu_MyProducts")
    public String hamburgerMenuMyProducts;
    @r("Pairing_Failed_TryAgainCount")
    public String pairingFailedTryAgainCount;
    @r("TorqueSequence_MultiPass")
    public String torqueSequenceMultiPass;
    @r("HamburgerMenu_WrenchOptionsOpen")
    public String hamburgerMenuWrenchOptionsOpen;
    @r("Unable_To_Connect_TryAgain")
    public String unableToConnectTryAgain;
    @r("TorqueSequence_SP_Slide1")
    public String torqueSequenceSpSlide1;
    @r("HamburgerMenu_WrenchOptionsClose")
    public String hamburgerMenuWrenchOptionsClose;
    @r("Unable_To_Connect_Cancel")
    public String unableToConnectCancel;
    @r("TorqueSequence_SP_Slide2")
    public String torqueSequenceSpSlide2;
    @r("WrenchOptions_Favorites")
    public String wrenchOptionsFavorites;
    @r("Unable_To_Connect_TryAgainCount")
    public String unableToConnectTryAgainCount;
    @r("TorqueSequence_SP_Slide3")
    public String torqueSequenceSpSlide3;
    /**
     * This key string ends with a space, which no other key does, while the field name has none. A
     * search for the key without that space will not reach this field.
     */
    @r("WrenchOptions_Settings ")
    public String wrenchOptionsSettings;
    @r("Import_from_Wrench")
    public String importFromWrench;
    @r("TorqueSequence_MP_Slide1")
    public String torqueSequenceMpSlide1;
    @r("HamburgerMenu_ContactUs")
    public String hamburgerMenuContactUs;
    @r("Import_from_Wrench_Cancel")
    public String importFromWrenchCancel;
    @r("TorqueSequence_MP_Slide2")
    public String torqueSequenceMpSlide2;
    @r("HamburgerMenu_LegalOpen")
    public String hamburgerMenuLegalOpen;
    @r("Overwrite")
    public String overwrite;
    @r("TorqueSequence_MP_Slide3")
    public String torqueSequenceMpSlide3;
    @r("HamburgerMenu_LegalClose")
    public String hamburgerMenuLegalClose;
    @r("Tap_To_Reconnect")
    public String tapToReconnect;
    @r("TorqueSequence_MP_Slide4")
    public String torqueSequenceMpSlide4;
    @r("Legal_TermsOfUse")
    public String legalTermsOfUse;
    @r("Hexagon_Menu")
    public String hexagonMenu;
    @r("TorqueSequence_SP_Next")
    public String torqueSequenceSpNext;
    @r("Legal_PrivacyPolicy")
    public String legalPrivacyPolicy;
    @r("Hexagon_Menu_Exit")
    public String hexagonMenuExit;
    @r("TorqueSequence_SP_Previous")
    public String torqueSequenceSpPrevious;
    /**
     * The key spells "CapacityTorq" in truncated form, as do the SP and QT variants below, and the
     * field names follow it.
     */
    @r("TorqueSequence_MP_CapacityTorq")
    public String torqueSequenceMpCapacityTorq;
    @r("Hexagon_Menu_LocateWrench")
    public String hexagonMenuLocateWrench;
    @r("TorqueSequence_SP_CardCount")
    public String torqueSequenceSpCardCount;
    @r("TorqueSequence_SP_CapacityTorq")
    public String torqueSequenceSpCapacityTorq;
    @r("Hexagon_Menu_TorqueHistory")
    public String hexagonMenuTorqueHistory;
    @r("TorqueSequence_SP_BoltCount")
    public String torqueSequenceSpBoltCount;
    @r("TorqueSequence_QT_CapacityTorq")
    public String torqueSequenceQtCapacityTorq;
    @r("Hexagon_Menu_TorqueSequence")
    public String hexagonMenuTorqueSequence;
    @r("TorqueSequence_SP_BoltDirect")
    public String torqueSequenceSpBoltDirect;
    @r("TorqueSequence_MP_CapacityAngle")
    public String torqueSequenceMpCapacityAngle;
    @r("Hexagon_Menu_QuickTorque")
    public String hexagonMenuQuickTorque;
    @r("TorqueSequence_SP_Unit")
    public String torqueSequenceSpUnit;
    @r("TorqueSequence_SP_CapacityAngle")
    public String torqueSequenceSpCapacityAngle;
    /**
     * The bare "TWInfo" key is its own field, alongside the keys that start with "TWInfo_". It is
     * not a prefix or group for them.
     */
    @r("TWInfo")
    public String twInfo;
    @r("TorqueSequence_SP_Angle")
    public String torqueSequenceSpAngle;
    @r("TorqueSequence_QT_CapacityAngle")
    public String torqueSequenceQtCapacityAngle;
    @r("Edit_Button")
    public String editButton;
    @r("TorqueSequence_SP_Start")
    public String torqueSequenceSpStart;
    @r("HamburgerMenu_Feedback")
    public String hamburgerMenuFeedback;
    @r("Card_Options")
    public String cardOptions;
    @r("TorqueSequence_SP_Favorited")
    public String torqueSequenceSpFavorited;
    @r("Feedback_Submit")
    public String feedbackSubmit;
}
