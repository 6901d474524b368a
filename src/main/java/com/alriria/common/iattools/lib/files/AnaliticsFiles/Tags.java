/*
 * Holds one String per analytics key so that Jackson can read or write a flat JSON object of tag
 * values. Each public field is bound by @JsonProperty to an exact key whose spelling differs from
 * the Java name, so the key string, not the field name, is what the JSON must match. Fields start
 * as null and stay null when their key is absent from the input. The bare @JsonInclude keeps null
 * fields in the output as explicit nulls. AnalyticsTags holds an instance of this class under its
 * "tags" key.
 */
package com.alriria.common.iattools.lib.files.AnaliticsFiles;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * With no arguments the annotation takes its default value, Include.ALWAYS. An object with only
 * one field set therefore still serializes every other key, each with a null value.
 */
@JsonInclude
public class Tags {
    /**
     * Underscores do not create nesting. "Card_Options_StartHere" and the shorter "Card_Options"
     * key near the end are sibling keys at the same level, and each binds to its own field.
     */
    @JsonProperty("Card_Options_StartHere")
    public String cardOptionsStartHere;
    @JsonProperty("TorqueSequence_SP_UnFavorited")
    public String torqueSequenceSpUnFavorited;
    /**
     * Each FeedbackPrompt key fills only its own field. An input holding only "FeedbackPrompt_Yes"
     * leaves the No and NotNow fields null.
     */
    @JsonProperty("FeedbackPrompt_Yes")
    public String feedbackPromptYes;
    @JsonProperty("Card_Options_Reorder")
    public String cardOptionsReorder;
    /**
     * Suffixes such as NotConnected, Favorited, Unit and CapacityTorq repeat under the SP, MP and
     * QT key groups. Each group has separate keys, so a value sent under one group never fills
     * another group's field.
     */
    @JsonProperty("TorqueSequence_SP_NotConnected")
    public String torqueSequenceSpNotConnected;
    @JsonProperty("FeedbackPrompt_No")
    public String feedbackPromptNo;
    @JsonProperty("Card_Options_Edit")
    public String cardOptionsEdit;
    /**
     * Save, UpdateFavorite, ExitWithoutSaving and Cancel form a set that the MP and QT groups
     * repeat below with their own keys.
     */
    @JsonProperty("NotConnected_SP_Save")
    public String notConnectedSpSave;
    @JsonProperty("FeedbackPrompt_NotNow")
    public String feedbackPromptNotNow;
    @JsonProperty("Card_Options_QT_Edit")
    public String cardOptionsQtEdit;
    @JsonProperty("NotConnected_SP_UpdateFavorite")
    public String notConnectedSpUpdateFavorite;
    @JsonProperty("Feedback_Back")
    public String feedbackBack;
    @JsonProperty("Card_Options_Delete")
    public String cardOptionsDelete;
    @JsonProperty("NotConnected_SP_ExitWithoutSaving")
    public String notConnectedSpExitWithoutSaving;
    /**
     * These TWInfo_ keys are separate from the bare "TWInfo" key further down. Setting that bare
     * key does not populate any of these fields.
     */
    @JsonProperty("TWInfo_ForgetTool")
    public String twInfoForgetTool;
    @JsonProperty("NotConnected_SP_Cancel")
    public String notConnectedSpCancel;
    @JsonProperty("TWInfo_UserManual")
    public String twInfoUserManual;
    @JsonProperty("TorqueSequence_MP_Next")
    public String torqueSequenceMpNext;
    @JsonProperty("TWInfo_ResetTool")
    public String twInfoResetTool;
    @JsonProperty("TorqueSequence_MP_Previous")
    public String torqueSequenceMpPrevious;
    @JsonProperty("ResetTool_Reset")
    public String resetToolReset;
    @JsonProperty("TorqueSequence_MP_CardCount")
    public String torqueSequenceMpCardCount;
    /**
     * Key matching is case-sensitive, and this key has a lowercase "cancel". Input spelled
     * "ResetTool_Cancel" will not reach this field.
     */
    @JsonProperty("ResetTool_cancel")
    public String resetToolCancel;
    @JsonProperty("TorqueSequence_MP_BoltCount")
    public String torqueSequenceMpBoltCount;
    @JsonProperty("TWInfo_Close")
    public String twInfoClose;
    @JsonProperty("TorqueSequence_MP_BoltDirect")
    public String torqueSequenceMpBoltDirect;
    /**
     * History_Events and History_CreatedJobs keys come in parallel sets. Only the CreatedJobs set
     * adds Options, Options_Start and Options_Edit keys.
     */
    @JsonProperty("History_Events_AllList")
    public String historyEventsAllList;
    @JsonProperty("TorqueSequence_MP_Unit")
    public String torqueSequenceMpUnit;
    @JsonProperty("History_Events_SinglePassList")
    public String historyEventsSinglePassList;
    @JsonProperty("TorqueSequence_MP_Angle")
    public String torqueSequenceMpAngle;
    @JsonProperty("History_Events_MultiPassList")
    public String historyEventsMultiPassList;
    @JsonProperty("TorqueSequence_MP_Start")
    public String torqueSequenceMpStart;
    /**
     * The key keeps the lowercase "by" in "FilterbyDate", as do the FilterbyDate_Events and
     * FilterbyDate_CreatedJobs keys. Input spelled "FilterByDate" will not bind.
     */
    @JsonProperty("History_Events_FilterbyDate")
    public String historyEventsFilterbyDate;
    @JsonProperty("TorqueSequence_MP_Favorited")
    public String torqueSequenceMpFavorited;
    @JsonProperty("History_Events_CreateReport")
    public String historyEventsCreateReport;
    @JsonProperty("TorqueSequence_MP_UnFavorited")
    public String torqueSequenceMpUnFavorited;
    @JsonProperty("CreateReport_ReportType")
    public String createReportReportType;
    @JsonProperty("TorqueSequence_MP_NotConnected")
    public String torqueSequenceMpNotConnected;
    /**
     * The key spells "TypeofJob" while the field capitalises Of. Jackson uses only the annotation
     * string, so renaming the field is harmless but changing the key string breaks the mapping.
     */
    @JsonProperty("CreateReport_TypeofJob")
    public String createReportTypeOfJob;
    @JsonProperty("NotConnected_MP_Save")
    public String notConnectedMpSave;
    @JsonProperty("CreateReport_StartDate")
    public String createReportStartDate;
    @JsonProperty("NotConnected_MP_UpdateFavorite")
    public String notConnectedMpUpdateFavorite;
    @JsonProperty("CreateReport_EndDate")
    public String createReportEndDate;
    @JsonProperty("NotConnected_MP_ExitWithoutSaving")
    public String notConnectedMpExitWithoutSaving;
    @JsonProperty("CreateReport_Done")
    public String createReportDone;
    @JsonProperty("NotConnected_MP_Cancel")
    public String notConnectedMpCancel;
    @JsonProperty("CreateReport_Export")
    public String createReportExport;
    @JsonProperty("TorqueSequence_QT_BoltDirect")
    public String torqueSequenceQtBoltDirect;
    @JsonProperty("History_CreatedJobs_AllList")
    public String historyCreatedJobsAllList;
    @JsonProperty("TorqueSequence_QT_Unit")
    public String torqueSequenceQtUnit;
    @JsonProperty("History_CreatedJobs_SinglePassList")
    public String historyCreatedJobsSinglePassList;
    @JsonProperty("TorqueSequence_QT_Angle")
    public String torqueSequenceQtAngle;
    @JsonProperty("History_CreatedJobs_MultiPassList")
    public String historyCreatedJobsMultiPassList;
    @JsonProperty("TorqueSequence_QT_Start")
    public String torqueSequenceQtStart;
    @JsonProperty("History_CreatedJobs_FilterbyDate")
    public String historyCreatedJobsFilterbyDate;
    @JsonProperty("TorqueSequence_QT_Favorited")
    public String torqueSequenceQtFavorited;
    /**
     * The field name follows the key's letters as they stand, so "Agree_ToU_PP" becomes
     * agreeToUPp.
     */
    @JsonProperty("Agree_ToU_PP")
    public String agreeToUPp;
    @JsonProperty("History_CreatedJobs_Options")
    public String historyCreatedJobsOptions;
    @JsonProperty("TorqueSequence_QT_UnFavorited")
    public String torqueSequenceQtUnFavorited;
    @JsonProperty("Add_Product_HomeScreen")
    public String addProductHomeScreen;
    @JsonProperty("History_CreatedJobs_Options_Start")
    public String historyCreatedJobsOptionsStart;
    @JsonProperty("TorqueSequence_QT_NotConnected")
    public String torqueSequenceQtNotConnected;
    /**
     * Digits are allowed in keys and Java identifiers as long as the identifier does not start
     * with one. "Add_Product_Hamburger_1st" therefore maps directly to addProductHamburger1st.
     */
    @JsonProperty("Add_Product_Hamburger_1st")
    public String addProductHamburger1st;
    @JsonProperty("History_CreatedJobs_Options_Edit")
    public String historyCreatedJobsOptionsEdit;
    @JsonProperty("NotConnected_QT_Save")
    public String notConnectedQtSave;
    @JsonProperty("Add_Product_Hamburger_Additional")
    public String addProductHamburgerAdditional;
    @JsonProperty("History_CreatedJobs_CreateReport")
    public String historyCreatedJobsCreateReport;
    @JsonProperty("NotConnected_QT_UpdateFavorite")
    public String notConnectedQtUpdateFavorite;
    /**
     * Every field is typed String. With Jackson's default coercion a numeric JSON value such as 42
     * is read in as the text "42".
     */
    @JsonProperty("Serial_Number")
    public String serialNumber;
    @JsonProperty("FilterbyDate_Events_Cancel")
    public String filterbyDateEventsCancel;
    @JsonProperty("NotConnected_QT_ExitWithoutSaving")
    public String notConnectedQtExitWithoutSaving;
    @JsonProperty("Pairing_Success")
    public String pairingSuccess;
    @JsonProperty("FilterbyDate_Events_OK")
    public String filterbyDateEventsOk;
    @JsonProperty("NotConnected_QT_Cancel")
    public String notConnectedQtCancel;
    /**
     * Count keys such as this one and the TryAgainCount keys also hold Strings. Any arithmetic on
     * them must first parse the text, for example turning "3" into 3.
     */
    @JsonProperty("Pairing_Success_TWCount")
    public String pairingSuccessTwCount;
    @JsonProperty("FilterbyDate_CreatedJobs_Cancel")
    public String filterbyDateCreatedJobsCancel;
    @JsonProperty("EditNoConnection_QT_Continue")
    public String editNoConnectionQtContinue;
    @JsonProperty("Pairing_Failed_TryAgain")
    public String pairingFailedTryAgain;
    @JsonProperty("FilterbyDate_CreatedJobs_OK")
    public String filterbyDateCreatedJobsOk;
    @JsonProperty("EditNoConnection_Continue")
    public String editNoConnectionContinue;
    @JsonProperty("Pairing_Failed_Cancel")
    public String pairingFailedCancel;
    /**
     * "TorqueSequence_SinglePass" and "TorqueSequence_MultiPass" carry no SP or MP infix. They are
     * independent of every TorqueSequence_SP_ and TorqueSequence_MP_ key.
     */
    @JsonProperty("TorqueSequence_SinglePass")
    public String torqueSequenceSinglePass;
    @JsonProperty("HamburgerMenu_MyProducts")
    public String hamburgerMenuMyProducts;
    @JsonProperty("Pairing_Failed_TryAgainCount")
    public String pairingFailedTryAgainCount;
    @JsonProperty("TorqueSequence_MultiPass")
    public String torqueSequenceMultiPass;
    @JsonProperty("HamburgerMenu_WrenchOptionsOpen")
    public String hamburgerMenuWrenchOptionsOpen;
    @JsonProperty("Unable_To_Connect_TryAgain")
    public String unableToConnectTryAgain;
    /**
     * The Slide keys are separate fields, not a list. The SP group has Slide1 to Slide3 and the MP
     * group has Slide1 to Slide4, so each slide needs its own key.
     */
    @JsonProperty("TorqueSequence_SP_Slide1")
    public String torqueSequenceSpSlide1;
    @JsonProperty("HamburgerMenu_WrenchOptionsClose")
    public String hamburgerMenuWrenchOptionsClose;
    @JsonProperty("Unable_To_Connect_Cancel")
    public String unableToConnectCancel;
    @JsonProperty("TorqueSequence_SP_Slide2")
    public String torqueSequenceSpSlide2;
    @JsonProperty("WrenchOptions_Favorites")
    public String wrenchOptionsFavorites;
    @JsonProperty("Unable_To_Connect_TryAgainCount")
    public String unableToConnectTryAgainCount;
    @JsonProperty("TorqueSequence_SP_Slide3")
    public String torqueSequenceSpSlide3;
    /**
     * This key ends with a space inside the quotes. Only input whose key includes that trailing
     * space binds here, and serialization writes the key with the space.
     */
    @JsonProperty("WrenchOptions_Settings ")
    public String wrenchOptionsSettings;
    @JsonProperty("Import_from_Wrench")
    public String importFromWrench;
    @JsonProperty("TorqueSequence_MP_Slide1")
    public String torqueSequenceMpSlide1;
    @JsonProperty("HamburgerMenu_ContactUs")
    public String hamburgerMenuContactUs;
    @JsonProperty("Import_from_Wrench_Cancel")
    public String importFromWrenchCancel;
    @JsonProperty("TorqueSequence_MP_Slide2")
    public String torqueSequenceMpSlide2;
    @JsonProperty("HamburgerMenu_LegalOpen")
    public String hamburgerMenuLegalOpen;
    /**
     * "Overwrite" is a single bare key, and matching is exact. Input with "overwrite" in lowercase
     * does not set this field.
     */
    @JsonProperty("Overwrite")
    public String overwrite;
    @JsonProperty("TorqueSequence_MP_Slide3")
    public String torqueSequenceMpSlide3;
    @JsonProperty("HamburgerMenu_LegalClose")
    public String hamburgerMenuLegalClose;
    @JsonProperty("Tap_To_Reconnect")
    public String tapToReconnect;
    @JsonProperty("TorqueSequence_MP_Slide4")
    public String torqueSequenceMpSlide4;
    @JsonProperty("Legal_TermsOfUse")
    public String legalTermsOfUse;
    /**
     * "Hexagon_Menu" and the Hexagon_Menu_ keys below it are flat siblings. Exit, LocateWrench,
     * TorqueHistory, TorqueSequence and QuickTorque each have their own field beside the bare menu
     * key.
     */
    @JsonProperty("Hexagon_Menu")
    public String hexagonMenu;
    @JsonProperty("TorqueSequence_SP_Next")
    public String torqueSequenceSpNext;
    @JsonProperty("Legal_PrivacyPolicy")
    public String legalPrivacyPolicy;
    @JsonProperty("Hexagon_Menu_Exit")
    public String hexagonMenuExit;
    @JsonProperty("TorqueSequence_SP_Previous")
    public String torqueSequenceSpPrevious;
    /**
     * Capacity keys exist as CapacityTorq and CapacityAngle for each of the MP, SP and QT groups,
     * six fields in all. Their declarations are interleaved rather than grouped.
     */
    @JsonProperty("TorqueSequence_MP_CapacityTorq")
    public String torqueSequenceMpCapacityTorq;
    @JsonProperty("Hexagon_Menu_LocateWrench")
    public String hexagonMenuLocateWrench;
    @JsonProperty("TorqueSequence_SP_CardCount")
    public String torqueSequenceSpCardCount;
    @JsonProperty("TorqueSequence_SP_CapacityTorq")
    public String torqueSequenceSpCapacityTorq;
    @JsonProperty("Hexagon_Menu_TorqueHistory")
    public String hexagonMenuTorqueHistory;
    @JsonProperty("TorqueSequence_SP_BoltCount")
    public String torqueSequenceSpBoltCount;
    @JsonProperty("TorqueSequence_QT_CapacityTorq")
    public String torqueSequenceQtCapacityTorq;
    @JsonProperty("Hexagon_Menu_TorqueSequence")
    public String hexagonMenuTorqueSequence;
    @JsonProperty("TorqueSequence_SP_BoltDirect")
    public String torqueSequenceSpBoltDirect;
    @JsonProperty("TorqueSequence_MP_CapacityAngle")
    public String torqueSequenceMpCapacityAngle;
    @JsonProperty("Hexagon_Menu_QuickTorque")
    public String hexagonMenuQuickTorque;
    @JsonProperty("TorqueSequence_SP_Unit")
    public String torqueSequenceSpUnit;
    @JsonProperty("TorqueSequence_SP_CapacityAngle")
    public String torqueSequenceSpCapacityAngle;
    /**
     * The bare "TWInfo" key is distinct from the TWInfo_ prefixed keys declared earlier.
     */
    @JsonProperty("TWInfo")
    public String twInfo;
    @JsonProperty("TorqueSequence_SP_Angle")
    public String torqueSequenceSpAngle;
    @JsonProperty("TorqueSequence_QT_CapacityAngle")
    public String torqueSequenceQtCapacityAngle;
    /**
     * "Edit_Button" is unrelated to "Card_Options_Edit" and "History_CreatedJobs_Options_Edit".
     * The three keys share only a word, and each fills a different field.
     */
    @JsonProperty("Edit_Button")
    public String editButton;
    @JsonProperty("TorqueSequence_SP_Start")
    public String torqueSequenceSpStart;
    @JsonProperty("HamburgerMenu_Feedback")
    public String hamburgerMenuFeedback;
    /**
     * "Card_Options" binds independently of the Card_Options_ keys declared at the top of the
     * class.
     */
    @JsonProperty("Card_Options")
    public String cardOptions;
    @JsonProperty("TorqueSequence_SP_Favorited")
    public String torqueSequenceSpFavorited;
    /**
     * "Feedback_Submit" and "Feedback_Back" are separate keys from the FeedbackPrompt_ keys, since
     * a shared leading word does not group fields. Like the other fields, this one serializes as
     * null until it is assigned.
     */
    @JsonProperty("Feedback_Submit")
    public String feedbackSubmit;
}
