/*
 * Lists the SMS ticket texts stored for one timetable, chosen by the requested language. The
 * timetable id is resolved through the data file's timetable info. Every ticket text at that
 * timetable index is then read, and a text is kept only if it starts with the language prefix
 * followed by SMS.
 */
package cz.aldetor.cpsk.cpp;

import app.adapter.TaggedDelegate;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.WrpFileDef;
import com.google.common.collect.ImmutableList;

/**
 * Get SMS tickets for given timetable task.
 */
public final class TtSmsTicketsTask implements DisposerTask {
    public final TaggedDelegate paramHolder;
    public final CppDataFileClasses.CppDataFile dataFile;


    public TtSmsTicketsTask(
            TaggedDelegate paramHolder,
            CppDataFileClasses.CppDataFile dataFile) {
        this.paramHolder = paramHolder;
        this.dataFile = dataFile;
    }

    @Override
    public final Object execute(CppNatObjects.CppDisposer disposer) {
        CppSMSTickets.CppGetTtSMSTicketsParam param = (CppSMSTickets.CppGetTtSMSTicketsParam) paramHolder.target;

        CppDataFileClasses.CppTtInfo ttInfo = dataFile.getTtInfo(param.getTtId());
        // An unknown timetable id returns an error result before any native read.
        if (ttInfo == null) {
            return param.createErrorResult(CppCommon.CppError.createTimetableNotFound(param.getTtId()));
        }

        // Example: language code "sk" or "cs-CZ" gives prefix "" and keeps texts starting with
        // "SMS"; "en" gives "EN_" and keeps only texts starting with "EN_SMS".
        String smsTicketPrefix = (param.getLangCode().toUpperCase().startsWith("CS")
                || param.getLangCode().toUpperCase().startsWith("SK") ? "" : "EN_");

        long filePointer = dataFile.getPointer();
        int ttInd = ttInfo.getTtInd();
        ImmutableList.Builder resultTicketListBuilder = ImmutableList.builder();

        int count = WrpFileDef.WrpTts.WrpSmsTickets.getCount(filePointer, ttInd);
        for (int i = 0; i < count; i++) {
            String tickStrVal = CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpSmsTickets.getTextS(filePointer, ttInd, i), true);
            if (tickStrVal.startsWith(smsTicketPrefix + "SMS")) {
                resultTicketListBuilder.add(new CppSMSTickets.CppSMSTicket(tickStrVal));
            }
        }

        return new CppSMSTickets.CppGetTtSMSTicketsResult(param, TaskErrors.BaseError.ERR_OK, resultTicketListBuilder.build());
    }
}
