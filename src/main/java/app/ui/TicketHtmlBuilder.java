package app.ui;

import android.content.Context;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.style.TrainTextFormatter;

/**
 * Builds ticket detail text as HTML: an optional bold header and one bullet per line.
 */
public abstract class TicketHtmlBuilder {

    public static final String TAG = TicketHtmlBuilder.class.getSimpleName();

    /**
     * Constructs a html string that contains the detailed info about a ticket: an optional bold header followed by a
     * bulleted list.
     *
     * @param context
     * @param secondHeader            the heading shown in bold above the list, skipped when empty
     * @param priceSummary
     * @param ticketConditions
     * @param ticketIssuanceExtraInfo
     * @param refundRangeString
     * @param checkString             the code for checking the conditions. Null or empty if not available
     * @param hasDUK                  selects the DUK variant of the check code text
     * @return
     */
    public static String buildTicketDetailHtml(Context context,

                                               String secondHeader,

                                               String priceSummary,
                                               String ticketConditions,
                                               String ticketIssuanceExtraInfo,
                                               String refundRangeString,

                                               String checkString,

                                               boolean hasDUK
    ) {

        // this section will also be used for building the HTML to show
        StringBuilder ticketLines = new StringBuilder();

        // translate check string, if present
        {
            // "^s^" in the resource text is replaced with the check code. A null or empty code
            // adds no line.
            if (checkString != null && !checkString.isEmpty()) {
                int codeForCheckConditionsID = hasDUK
                        ? R.string.ticket_detail_code_for_check_conditions_duk
                        : R.string.ticket_detail_code_for_check_conditions;
                String codeForCheckConditions = context.getString(codeForCheckConditionsID).replace("^s^", checkString);

                ticketLines.append(codeForCheckConditions).append("\n");
            }
        }

        // price summary
        {
            // priceSummary, ticketConditions, ticketIssuanceExtraInfo, refundRangeString and
            // secondHeader must be non-null; empty ones are skipped.
            if (!priceSummary.isEmpty()) {
                ticketLines.append(context.getString(R.string.ticket_detail_conditions_price, priceSummary)).append("\n");
            }
        }

        // append ticketConditions and ticketIssuanceExtraInfo
        {
            if (!ticketConditions.isEmpty()) {
                ticketLines.append(ticketConditions).append("\n");
            }

            if (!ticketIssuanceExtraInfo.isEmpty()) {
                ticketLines.append(ticketIssuanceExtraInfo).append("\n");
            }
        }


        {
            if (!refundRangeString.isEmpty()) {
                String refundTerminalRestrictionsText = context.getResources().getString(R.string.tickets_summary_refund_restrictions);
                refundTerminalRestrictionsText = refundTerminalRestrictionsText.replace("^d^", refundRangeString);

                ticketLines.append(TrainTextFormatter.parseHtml(refundTerminalRestrictionsText, null));
            }
        }

        // after all, let the lines string be splitted into lines
        String[] lines = ticketLines.length() == 0 ? new String[0] : ticketLines.toString().split("\n");

        // resulting
        StringBuilder htmlLines = new StringBuilder();

        // bold header, then one bullet per line
        {
            if (!secondHeader.isEmpty()) {
                // Only the first character of the header is upper-cased.
                htmlLines.append("<b>").append(secondHeader.substring(0, 1).toUpperCase()).append(secondHeader.substring(1)).append("</b>");
            }

            htmlLines.append("<ul>");

            for (String line : lines) {

                // drop a leading dash, the line becomes a bullet anyway
                if (line.startsWith("- ")) {
                    line = line.substring(2);
                }

                htmlLines.append("<li>");
                htmlLines.append(line);
                htmlLines.append("</li>");
            }

            htmlLines.append("</ul>");
        }

        return htmlLines.toString();
    }
}
