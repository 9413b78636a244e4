/*
 * Reads and totals invoice lines for the route app through ORMLite: it lists lines per invoice,
 * wearer or line type, sums prebilled amounts, tax and transaction adjustments, and picks the next
 * free line number. Filters use the ORMLite query builder, while raw SQL handles subqueries,
 * unions and joins to the transaction table. Several methods take the current invoice, stop, line
 * or wearer inventory from RouteAssistantApp, and others reach the invoice and stop managers
 * through DatabaseHelper, so those must already be set. Each failure is logged, and the method
 * then returns its starting value (null, an empty list, 0, -1 or false) instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.InvoiceLineDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * DAO for InvoiceLineDTO rows keyed by Long ids; every query runs against the table and connection
 * given to the base class.
 */
public class InvoiceLineDBManager extends RaBaseDaoImpl<InvoiceLineDTO, Long> {

    public static final String TAG = InvoiceLineDBManager.class.getName();

    /**
     * Builds the DAO from the entity class alone, leaving the connection setup to the base class.
     */
    public InvoiceLineDBManager(Class<InvoiceLineDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Builds the DAO on an open connection source, as a helper that hands out managers would.
     */
    public InvoiceLineDBManager(ConnectionSource connectionSource)
            throws SQLException {
        super(connectionSource, InvoiceLineDTO.class);
    }

    /**
     * Returns every line of one invoice in storage order; on a failure the empty list made first
     * is returned, never null.
     */
    public List<InvoiceLineDTO> getAllLinesPerInvoice(long invoiceId) {
        List<InvoiceLineDTO> invoiceLineDTOs = new ArrayList<InvoiceLineDTO>();

        try {
            invoiceLineDTOs = queryBuilder()
                    .where()
                    .eq("invoice_id", invoiceId)
                    .query();
        } catch (SQLException sqle) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "SQLException during getAllInvoicesPerStop", sqle);
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "Exception during getAllInvoicesPerStop", e);
        }

        return invoiceLineDTOs;
    }


    /**
     * Lists the lines of one wearer on the app's current invoice, so lines of the same wearer on
     * other invoices are left out; returns null on a SQL failure.
     */
    public List<InvoiceLineDTO> getAllLinesPerWearer(long wearerNumbr) {
        List<InvoiceLineDTO> invoiceLineList = null;
        try {
            invoiceLineList = queryBuilder().where()
                    .eq("wearerNumber", wearerNumbr)
                    .and().eq("invoice_id", RouteAssistantApp.getCurrentInvoiceID())
                    .query();

        } catch (SQLException e) {
            RaLog.e(TAG, "", e);
        }
        return invoiceLineList;
    }


    /**
     * Lines of the current invoice with extend set, minus those of lineType 14, the same type that
     * computeCashDelaysPerRoute totals; null on failure.
     */
    public List<InvoiceLineDTO> getAllAdjustableLines() {
        List<InvoiceLineDTO> list = null;
        try {
            list = queryBuilder()
                    .where()
                    .eq("invoice_id", RouteAssistantApp.getCurrentInvoiceID())
                    .and().eq("extend", true)
                    .and().notIn("lineType", new Object[]{14})
                    .query();
        } catch (SQLException e) {
            RaLog.e(TAG, "", e);
        }
        return list;
    }


    /**
     * Lines with wearerNumber 0 and an empty wearerName, mapped back to full DTOs by the row
     * mapper so they can sit next to the wearer summaries.
     */
    private List<InvoiceLineDTO> getAllInvoicesWithoutWearer(long invoiceId) {
        List<InvoiceLineDTO> invoiceLineList = new ArrayList<InvoiceLineDTO>();

        try {
            String query = "select * from InvoiceLineDTO il3\n" +
                    "where il3.invoice_id = ?\n" +
                    "and il3.wearerNumber = 0\n" +
                    "and il3.wearerName = \"\"";

            // The invoice id is bound as a string parameter instead of being concatenated into the
            // SQL.
            GenericRawResults<InvoiceLineDTO> results = queryRaw(query, getRawRowMapper(), new String[]{String.valueOf(invoiceId)});

            invoiceLineList = results.getResults();
        } catch (SQLException sqle) {
            RaLog.e(TAG, "", sqle);
        }

        return invoiceLineList;
    }


    /**
     * Builds one synthetic line per wearer of an invoice: wearerNumber, wearerName, the summed
     * prebilledAmt and the summed DOUBLE1 of transactions of types 701 to 706 on that wearer's
     * lines. Passing -1 as wenNumber keeps all wearers; any other value adds a filter for that one
     * wearer.
     */
    public List<InvoiceLineDTO> getAllWearerSummarizedInvoices(long invoiceId, long wenNumber) {

        List<InvoiceLineDTO> invoiceLineList = new ArrayList<InvoiceLineDTO>();
        try {
            // Lines with an empty wearerName are left out here; getSummarizedInvoiceLines adds
            // lines that also have wearerNumber 0 from the other query.
            String query = "select IL.WEARERNUMBER,\n" +
                    "       IL.WEARERNAME,\n" +
                    "       sum(IL.PREBILLEDAMT) as INVOICEAMOUNT,\n" +
                    "       (select sum(DOUBLE1)\n" +
                    "          from TRANSACTIONDTO T, INVOICELINEDTO IL2\n" +
                    "         where T.INVOICELINEDTO_ID = IL2.ID\n" +
                    "           and IL2.WEARERNUMBER = IL.WEARERNUMBER\n" +
                    "           and IL2.INVOICE_ID = IL.INVOICE_ID\n" +
                    "           and T.TYPE between ? and ?) as EXTRAADJUSTMENT\n" +
                    "  from INVOICELINEDTO IL\n" +
                    " where IL.INVOICE_ID = ?\n" +
                    "   and IL.WEARERNAME != \"\"\n" +
                    (wenNumber != -1 ? ("and IL.WEARERNUMBER = " + wenNumber) : "") +
                    " group by IL.WEARERNUMBER";

            // The three bound values map in order to the two ends of the transaction type range
            // and then the invoice id; wenNumber is already written into the SQL text.
            GenericRawResults<String[]> results = queryRaw(query, new String[]{String.valueOf(701), String.valueOf(706), String.valueOf(invoiceId)});

            // Columns come back as strings in select order: 0 wearer number, 1 name, 2 amount sum,
            // 3 adjustment sum.
            for (String[] data : results.getResults()) {
                InvoiceLineDTO invoiceLineDTO = new InvoiceLineDTO();
                invoiceLineDTO.setWearerNumber(Long.parseLong(data[0]));
                invoiceLineDTO.setWearerName(data[1]);
                invoiceLineDTO.setPrebilledAmt(Double.parseDouble(data[2]));
                invoiceLineDTO.setWearerSummarized(true);
                // The adjustment sum is null for a wearer with no transactions in range, so the
                // field is left unset instead of being parsed.
                String extraAdjustment = data[3];
                if (extraAdjustment != null && !extraAdjustment.isEmpty()) {
                    invoiceLineDTO.setWearerExtraAdjustment(Double.parseDouble(extraAdjustment));
                }

                invoiceLineList.add(invoiceLineDTO);
            }
        } catch (Exception e) {
            // The catch is outside the loop, so a row that fails to parse ends the loop but keeps
            // the rows already added.
            RaLog.e(TAG, "", e);
        }
        return invoiceLineList;
    }


    /**
     * Puts the per-wearer summary rows (all wearers, via -1) first, then the unassigned lines as
     * they are stored.
     */
    public List<InvoiceLineDTO> getSummarizedInvoiceLines(long invoiceId) {
        List<InvoiceLineDTO> summarizedInvoiceLines = new ArrayList<>();
        summarizedInvoiceLines.addAll(getAllWearerSummarizedInvoices(invoiceId, -1));
        summarizedInvoiceLines.addAll(getAllInvoicesWithoutWearer(invoiceId));

        return summarizedInvoiceLines;
    }


    /**
     * Same filter as getAllLinesPerInvoice plus extend = true; returns null, not an empty list,
     * when the query fails.
     */
    public List<InvoiceLineDTO> getAllLinesWithExtendYesPerInvoice(long invoiceId) {
        List<InvoiceLineDTO> invoiceLineDTOs = null;
        try {
            invoiceLineDTOs = queryBuilder()
                    .where()
                    .eq("invoice_id", invoiceId)
                    .and()
                    .eq("extend", true)
                    .query();
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "Exception during getAllLinesWithExtendYesPerInvoice", e);
        }
        return invoiceLineDTOs;
    }


    /**
     * First line of the invoice whose code matches, or null when none matches or the query fails.
     */
    public InvoiceLineDTO getSpecialChargeByCode(long docID, String code) {
        InvoiceLineDTO invoiceLineDTO = null;
        try {
            invoiceLineDTO = queryBuilder()
                    .where()
                    .eq("code", code)
                    .and().eq("invoice_id", docID)
                    .queryForFirst();

        } catch (SQLException e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return invoiceLineDTO;
    }


    /**
     * The query result is cast to ArrayList to fit the return type; on a SQL failure the empty
     * list made first is returned.
     */
    public ArrayList<InvoiceLineDTO> getInvoiceLineByLineType(long docId, int lineType) {
        ArrayList<InvoiceLineDTO> invoiceLineList = new ArrayList<InvoiceLineDTO>();
        try {
            invoiceLineList = (ArrayList<InvoiceLineDTO>) queryBuilder().where()
                    .eq("lineType", lineType)
                    .and().eq("invoice_id", docId)
                    .query();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return invoiceLineList;
    }


    /**
     * Sums prebilledAmt of lineType 14 lines across every invoice whose stop belongs to the route,
     * rounded to the app's amount decimals.
     */
    public double computeCashDelaysPerRoute(long routeID) {
        double cashDelays = 0f;
        try {
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
            // selectRaw replaces the entity columns, so the prepared statement returns one value,
            // the SUM.
            invoiceLineDTOQueryBuilder.selectRaw("SUM(prebilledAmt) AS total");
            invoiceLineDTOQueryBuilder.where()
                    .eq("lineType", 14);


            // Joining the invoice builder and then the stop builder lets the routeDto_id filter on
            // stops narrow the invoice lines through both joins.
            QueryBuilder<InvoiceDTO, Long> invoiceDTOQueryBuilder = DatabaseHelper.getInstance().getInvoiceDbMgr().queryBuilder();
            invoiceLineDTOQueryBuilder.join(invoiceDTOQueryBuilder);


            QueryBuilder<?, ?> stopDTOLongQueryBuilder = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            stopDTOLongQueryBuilder.where().eq("routeDto_id", routeID);
            invoiceDTOQueryBuilder.join(stopDTOLongQueryBuilder);

            // The builder is only used to render SQL; it runs as a raw query that reads one DOUBLE
            // column, and on failure the starting 0 is returned.
            cashDelays = Utils.round(getDoubleValueFromGenericRawResultsDouble(queryRaw(invoiceLineDTOQueryBuilder.prepareStatementString(), new DataType[]{DataType.DOUBLE})), RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "exception during computeCashDelaysPerRoute", e);
        }
        return cashDelays;
    }


    /**
     * Total prebilledAmt for one invoice, line type and extend value, rounded to the app's amount
     * decimals; 0 on failure.
     */
    public double computePrebilledInvAmountPerLineType(long docID, int lineType, boolean extend) {
        double invAmount = 0f;
        try {
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
            // Plain eq calls on a Where object pile up clauses without joining them; they have to
            // be joined before the query is built.
            Where<InvoiceLineDTO, Long> invoiceLineDTOWhere = invoiceLineDTOQueryBuilder.where();
            invoiceLineDTOWhere.eq("invoice_id", docID);
            invoiceLineDTOWhere.eq("lineType", lineType);
            if (extend) {
                invoiceLineDTOWhere.eq("extend", true);
            } else {
                invoiceLineDTOWhere.eq("extend", false);
            }
            // and(3) joins the last three clauses, so invoice, lineType and extend become (A AND B
            // AND C).
            invoiceLineDTOWhere.and(3);

            invoiceLineDTOQueryBuilder.selectRaw("SUM(prebilledAmt) AS total");
            invAmount = Utils.round(getDoubleValueFromGenericRawResultsDouble(queryRaw(invoiceLineDTOQueryBuilder.prepareStatementString(), new DataType[]{DataType.DOUBLE})), RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return invAmount;
    }

    /**
     * Like the three-argument overload but without the extend filter, so lines of both extend
     * values count.
     */
    public double computePrebilledInvAmountPerLineType(long docID, int lineType) {
        double invAmount = 0f;
        try {
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
            Where<InvoiceLineDTO, Long> invoiceLineDTOWhere = invoiceLineDTOQueryBuilder.where();
            invoiceLineDTOWhere.eq("invoice_id", docID);
            invoiceLineDTOWhere.eq("lineType", lineType);
            // Only two clauses here, so and(2) joins invoice id and lineType.
            invoiceLineDTOWhere.and(2);

            invoiceLineDTOQueryBuilder.selectRaw("SUM(prebilledAmt) AS total");
            invAmount = Utils.round(getDoubleValueFromGenericRawResultsDouble(queryRaw(invoiceLineDTOQueryBuilder.prepareStatementString(), new DataType[]{DataType.DOUBLE})), RouteAssistantApp.getNoOfAmountDecimals());
        } catch (SQLException e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return invAmount;
    }


    /**
     * Total prebilledAmt of one invoice and line type, limited to lines with a non-zero
     * wearerNumber and the given extend value.
     */
    public double computePrebilledInvAmountPerLineTypeWithWearer(long docID, int lineType, boolean extend) {
        double invAmount = 0f;
        try {
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
            invoiceLineDTOQueryBuilder.where()
                    .eq("invoice_id", docID)
                    .and().eq("lineType", lineType)
                    .and().notIn("wearerNumber", new Object[]{0});

            // The SQL is built from this Where: invoice, lineType, wearerNumber not 0 and extend,
            // joined by and(4).
            Where<InvoiceLineDTO, Long> invoiceLineDTOWhere = invoiceLineDTOQueryBuilder.where();
            invoiceLineDTOWhere.eq("invoice_id", docID);
            invoiceLineDTOWhere.eq("lineType", lineType);
            invoiceLineDTOWhere.notIn("wearerNumber", new Object[]{0});


            if (extend) {
                invoiceLineDTOWhere.eq("extend", true);
            } else {
                invoiceLineDTOWhere.eq("extend", false);
            }

            invoiceLineDTOWhere.and(4);

            invoiceLineDTOQueryBuilder.selectRaw("SUM(prebilledAmt) AS total");
            invAmount = Utils.round(getDoubleValueFromGenericRawResultsDouble(queryRaw(invoiceLineDTOQueryBuilder.prepareStatementString(), new DataType[]{DataType.DOUBLE})), RouteAssistantApp.getNoOfAmountDecimals());

        } catch (SQLException e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return invAmount;
    }


    /**
     * Counterpart of the wearer total: the same sum over lines with wearerNumber 0 only.
     */
    public double computePrebilledInvAmountPerLineTypeWithoutWearer(long docID, int lineType, boolean extend) {
        double invAmount = 0f;
        try {
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
            invoiceLineDTOQueryBuilder.where()
                    .eq("invoice_id", docID)
                    .and().eq("lineType", lineType)
                    .and().eq("wearerNumber", 0);


            // The four clauses added from here on are joined by and(4) and give the SQL that runs.
            Where<InvoiceLineDTO, Long> invoiceLineDTOWhere = invoiceLineDTOQueryBuilder.where();
            invoiceLineDTOWhere.eq("invoice_id", docID);
            invoiceLineDTOWhere.eq("lineType", lineType);
            invoiceLineDTOWhere.eq("wearerNumber", 0);

            if (extend) {
                invoiceLineDTOWhere.eq("extend", true);
            } else {
                invoiceLineDTOWhere.eq("extend", false);
            }

            invoiceLineDTOWhere.and(4);

            invoiceLineDTOQueryBuilder.selectRaw("SUM(prebilledAmt) AS total");
            invAmount = Utils.round(getDoubleValueFromGenericRawResultsDouble(queryRaw(invoiceLineDTOQueryBuilder.prepareStatementString(), new DataType[]{DataType.DOUBLE})), RouteAssistantApp.getNoOfAmountDecimals());

        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return invAmount;
    }


    /**
     * Sums DOUBLE1 of transaction types 701 to 706 over the lines of one invoice and line type; a
     * transaction with a null DOUBLE1 adds 0 through the CASE.
     */
    public double getAmountsForInvoiceAndLineType(long invoiceId, int lineType) {
        double linePrice = 0;
        try {
            // Because the where clause tests tr.type, lines with no matching transaction drop out
            // of the left outer join and add nothing.
            String query = "select sum(CASE\n" +
                    "             WHEN tr.double1 is not null THEN\n" +
                    "              tr.double1\n" +
                    "             WHEN tr.double1 is null THEN\n" +
                    "              0\n" +
                    "           END)\n" +
                    "  from invoicelineDTO il\n" +
                    "  left outer join transactionDTO tr\n" +
                    "    on tr.invoiceLineDto_id = il.id\n" +
                    " where tr.type in (?, ?, ?, ?, ?, ?)\n" +
                    "   and il.invoice_id = ?\n" +
                    " and il.lineType = ?";

            // Eight bound values in order: the six transaction types, then the invoice id and the
            // lineType.
            String arguments[] = {"701 ", "702 ",
                    "703 ", "704 ",
                    "705 ", "706 ", invoiceId + " ", lineType + " "};
            GenericRawResults<String[]> results = queryRaw(query,
                    arguments);

            // An aggregate with no group by gives a single row, so the loop sets the amount once.
            for (String[] data : results.getResults()) {
                String price = data[0];
                // a null sum resets the amount to 0
                linePrice = price != null ? Double.valueOf(price) : 0;
            }
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return linePrice;
    }


    /**
     * Same transaction sum as getAmountsForInvoiceAndLineType, limited to lines with a non-zero
     * wearerNumber.
     */
    public double getAmountsForInvoiceAndLineTypeWithWearer(long invoiceId, int lineType) {
        double linePrice = 0;
        try {
            // The wearer filter is appended after the lineType placeholder, so the eight bound
            // values keep their order.
            String query = "select sum(CASE\n" +
                    "             WHEN tr.double1 is not null THEN\n" +
                    "              tr.double1\n" +
                    "             WHEN tr.double1 is null THEN\n" +
                    "              0\n" +
                    "           END)\n" +
                    "  from invoicelineDTO il\n" +
                    "  left outer join transactionDTO tr\n" +
                    "    on tr.invoiceLineDto_id = il.id\n" +
                    " where tr.type in (?, ?, ?, ?, ?, ?)\n" +
                    "   and il.invoice_id = ?\n" +
                    " and il.lineType = ?" + "  and il.wearerNumber != 0";

            String arguments[] = {"701 ", "702 ",
                    "703 ", "704 ",
                    "705 ", "706 ", invoiceId + " ", lineType + " "};
            GenericRawResults<String[]> results = queryRaw(query,
                    arguments);

            for (String[] data : results.getResults()) {
                String price = data[0];
                // a null sum resets the amount to 0
                linePrice = price != null ? Double.valueOf(price) : 0;
            }
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return linePrice;
    }

    /**
     * Same transaction sum again, limited to lines with wearerNumber 0, so with- and
     * without-wearer results add up to the unfiltered total.
     */
    public double getAmountsForInvoiceAndLineTypeWithoutWearer(long invoiceId, int lineType) {
        double linePrice = 0;
        try {
            String query = "select sum(CASE\n" +
                    "             WHEN tr.double1 is not null THEN\n" +
                    "              tr.double1\n" +
                    "             WHEN tr.double1 is null THEN\n" +
                    "              0\n" +
                    "           END)\n" +
                    "  from invoicelineDTO il\n" +
                    "  left outer join transactionDTO tr\n" +
                    "    on tr.invoiceLineDto_id = il.id\n" +
                    " where tr.type in (?, ?, ?, ?, ?, ?)\n" +
                    "   and il.invoice_id = ?\n" +
                    " and il.lineType = ?" + "  and il.wearerNumber = 0";

            String arguments[] = {"701 ", "702 ",
                    "703 ", "704 ",
                    "705 ", "706 ", invoiceId + " ", lineType + " "};
            GenericRawResults<String[]> results = queryRaw(query,
                    arguments);

            for (String[] data : results.getResults()) {
                String price = data[0];
                // a null sum resets the amount to 0
                linePrice = price != null ? Double.valueOf(price) : 0;
            }
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return linePrice;
    }


    /**
     * Tells whether the invoice has any lineType 1 line that matches the wearer choice and the
     * given extend value.
     */
    public boolean hasRentLinesForGarmentsOrFlatGoods(long docID, boolean hasWearer, boolean extend) {
        boolean hasItRentLinesGarments = false;
        try {
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
            Where<InvoiceLineDTO, Long> invoiceLineDTOWhere = invoiceLineDTOQueryBuilder.where();
            invoiceLineDTOWhere.eq("invoice_id", docID);
            invoiceLineDTOWhere.eq("lineType", 1);

            // With a wearer means wearerNumber greater than 0; without means exactly 0.
            if (hasWearer) {
                invoiceLineDTOWhere.gt("wearerNumber", 0);
            } else {
                invoiceLineDTOWhere.eq("wearerNumber", 0);
            }

            if (extend) {
                invoiceLineDTOWhere.eq("extend", true);
            } else {
                invoiceLineDTOWhere.eq("extend", false);
            }

            // Joins the four clauses into one AND: invoice, lineType, wearer test and extend.
            invoiceLineDTOWhere.and(4);

            // countOf runs a COUNT with the same where clause, so no rows are loaded; a failure
            // leaves false.
            hasItRentLinesGarments = (invoiceLineDTOQueryBuilder.countOf()) > 0;
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return hasItRentLinesGarments;
    }


    /**
     * Tells whether the invoice has at least one line of the given type with the given extend
     * value; false on failure.
     */
    public boolean hasLinesTypeWithOrNoExtend(long docID, int lineType, boolean extend) {
        boolean hasIt = false;
        try {
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
            Where<InvoiceLineDTO, Long> invoiceLineDTOWhere = invoiceLineDTOQueryBuilder.where();
            invoiceLineDTOWhere.eq("invoice_id", docID);
            invoiceLineDTOWhere.eq("lineType", lineType);

            if (extend) {
                invoiceLineDTOWhere.eq("extend", true);
            } else {
                invoiceLineDTOWhere.eq("extend", false);
            }

            invoiceLineDTOWhere.and(3);
            hasIt = (invoiceLineDTOQueryBuilder.countOf()) > 0;
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return hasIt;
    }


    /**
     * Looks for the lineType 8 line whose lineNumber directly follows the app's current line on
     * the same invoice, but only when that current line has srcMethod 4; else null.
     */
    public InvoiceLineDTO getAutoReplacementInvoiceLine() {
        InvoiceLineDTO ilDTO = null;

        // This lookup is outside the try; if it gives null, reading srcMethod fails inside the try
        // and null is returned.
        InvoiceLineDTO currentReplacement = queryForId(RouteAssistantApp.getCurrentInvoiceLineID());

        try {
            if (currentReplacement.getSrcMethod() == 4) {
                QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
                // Example: current line number 7 on invoice 12 searches lineType 8, lineNumber 8,
                // invoice 12.
                invoiceLineDTOQueryBuilder.where().eq("lineType", 8)
                        .and().eq("lineNumber", currentReplacement.getLineNumber() + 1)
                        .and().eq("invoice_id", currentReplacement.getInvoice().getId());
                ilDTO = invoiceLineDTOQueryBuilder.queryForFirst();
            }
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return ilDTO;
    }


    /**
     * Reads lossWeeksToGo of the lineType 9, non-extend line for the current wearer inventory on
     * the current stop's invoice; -1 means no such line or a failure.
     */
    public int getInvoiceLineWeeksToGo() {

        int invoiceLinesWtg = -1;
        try {
            QueryBuilder<InvoiceLineDTO, Long> qBuilder = queryBuilder();
            // Lines are matched against the stop's invoice, not against RouteAssistantApp's
            // current invoice id.
            InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getInvoicePerStop(RouteAssistantApp.getCurrentStopID());
            Where<InvoiceLineDTO, Long> where = qBuilder.where();
            where.eq("wearerInventoryID", RouteAssistantApp.getCurrentWearerInventoryID());
            where.eq("lineType", 9);
            where.eq("extend", false);
            where.eq("invoice_id", invoiceDTO);
            where.and(4);

            // Only lossWeeksToGo is selected, so every other field of the returned DTO stays
            // unfilled.
            qBuilder.selectColumns("lossWeeksToGo");

            InvoiceLineDTO resultSet = qBuilder.queryForFirst();

            if (resultSet != null) {
                invoiceLinesWtg = resultSet.getLossWeeksToGo();
            }
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }
        return invoiceLinesWtg;
    }


    /**
     * Next line number for an invoice: one past getHighestAvailableInvoiceLineNumber; -1 when the
     * invoice is null.
     */
    public int getNextInvoiceLineNumber(InvoiceDTO invoiceDTO) {
        int nextLineNumber = -1;

        if (invoiceDTO == null) {
            return nextLineNumber;
        }

        try {
            // An empty invoice makes the helper return 0, so numbering starts at 1; a helper
            // result of -1 gives 0.
            nextLineNumber = getHighestAvailableInvoiceLineNumber(invoiceDTO) + 1;
        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }

        return nextLineNumber;
    }


    /**
     * Returns the line number that new lines should follow; -1 when the invoice is null or the
     * query fails.
     */
    public int getHighestAvailableInvoiceLineNumber(InvoiceDTO invoiceDTO) {
        int nextLineNumber = -1;

        if (invoiceDTO == null) {
            return nextLineNumber;
        }

        try {
            // first row: last line number before a gap; second row: highest line number of the invoice
            String query = "select max(IL.LINENUMBER)" +
                    "   from INVOICELINEDTO IL" +
                    "  where IL.INVOICE_ID = ?" +
                    "    and IL.LINETYPE not in (16, 17, 18)" +
                    "    and IL.LINENUMBER + 1 not in" +
                    "        (select TIL.LINENUMBER" +
                    "           from INVOICELINEDTO TIL" +
                    "          where TIL.INVOICE_ID = IL.INVOICE_ID)" +
                    " union all" +
                    " select max(IL.LINENUMBER)" +
                    "   from INVOICELINEDTO IL" +
                    "  where IL.INVOICE_ID = ? ";

            // The invoice id is bound twice, once for each half of the union.
            GenericRawResults<String[]> results = queryRaw(query,
                    new String[]{String.valueOf(invoiceDTO.getId()), String.valueOf(invoiceDTO.getId())});

            List<String[]> _results = results.getResults();
            // Each half is an aggregate, so the union gives two rows even for an empty invoice,
            // with null max values.
            if (!_results.isEmpty()) {
                String[] data = _results.get(0);

                if (!Utils.isEmptyString(data[0])) {
                    nextLineNumber = Integer.parseInt(data[0]);
                } else if (_results.size() > 1) {
                    // Fallback when no line qualifies for the first row: the highest number of any
                    // type, or 0 when the invoice has no lines.
                    data = _results.get(1);
                    nextLineNumber = Utils.isEmptyString(data[0]) ? 0 : Integer.parseInt(data[0]);
                }
            }


        } catch (Exception e) {
            RaLog.e(TAG, e);
        }

        return nextLineNumber;
    }

    /**
     * Lines of the invoice with lineType 16 and lossSpecialCharge "Y"; null on failure.
     */
    public List<InvoiceLineDTO> getSpecialChargeForLoss(InvoiceDTO invoiceDTO) {
        List<InvoiceLineDTO> invoiceLines = null;
        try {

            QueryBuilder<InvoiceLineDTO, Long> queryBuilder = queryBuilder();

            // Passing the invoice object to eq lets ORMLite compare invoice_id with the object's
            // id.
            queryBuilder.where()
                    .eq("invoice_id", invoiceDTO)
                    .and()
                    .eq("lineType", 16)
                    .and()
                    .eq("lossSpecialCharge", "Y");

            invoiceLines = queryBuilder.query();

        } catch (Exception e) {
            RaLog.e(InvoiceLineDBManager.class.getName(), "", e);
        }

        return invoiceLines;
    }


    /**
     * Finds the line of the given type for a wearer inventory item at exactly the given price on
     * the current stop's first generated invoice.
     */
    public InvoiceLineDTO retrieveInvoiceLineByWearerInventoryAndPrice(WearerInventoryDTO wearerInventory, double price, int lineType) {
        InvoiceLineDTO invoiceLineDTO = null;
        // The invoice is fetched before the try, so a failure in this lookup is not logged here.
        InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop();

        try {
            QueryBuilder<InvoiceLineDTO, Long> qBuilder = queryBuilder();
            Where<InvoiceLineDTO, Long> where = qBuilder.where();

            where.eq("wearerInventoryID", wearerInventory.getId())
                    .and()
                    .eq("invoice_id", invoiceDTO)
                    .and()
                    .eq("price", price)
                    .and()
                    .eq("lineType", lineType)
                    ;

            // Price is compared with eq on a double, so only a stored value equal to the argument
            // matches.
            invoiceLineDTO = qBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(), e);
        }
        return invoiceLineDTO;
    }


    /**
     * Tells whether the current invoice still has an amount left once credits are applied: extend
     * lines, except types 14 and 13, each add prebilledAmt plus the DOUBLE1 of their transactions
     * of types 701 to 702.
     */
    public boolean existsLinesNotCredited() {
        try {
            // The inner CASE turns a line with no such transactions into 0, so that line still
            // adds its prebilledAmt.
            String query = "select sum(IL.PREBILLEDAMT + (select (case\n" +
                    "                                when sum(T.DOUBLE1) is null then\n" +
                    "                                  0\n" +
                    "                                else\n" +
                    "                                  sum(T.DOUBLE1)\n" +
                    "                                end)\n" +
                    "          from TRANSACTIONDTO T\n" +
                    "         where T.INVOICELINEDTO_ID = IL.ID\n" +
                    "           and T.TYPE between ? and ?)) as AMOUNT\n" +
                    "  from INVOICELINEDTO IL\n" +
                    " where IL.INVOICE_ID = ?\n" +
                    "   and IL.EXTEND = ?\n" +
                    "   and IL.LINETYPE not in (?, ?)";
            // Bound values in order: type range 701 and 702, the current invoice id, extend passed
            // as 1, then the excluded line types 14 and 13.
            GenericRawResults<String[]> results = queryRaw(query,
                    new String[]{String.valueOf(701), String.valueOf(702),
                            String.valueOf(RouteAssistantApp.getCurrentInvoiceID()), String.valueOf(1), String.valueOf(14), String.valueOf(13)});

            List<String[]> resultList = results.getResults();

            // A null sum, when there are no matching lines, gives false; commas are turned into
            // dots before parsing, and any non-zero total, even a negative one, gives true.
            return (!resultList.isEmpty() && resultList.get(0).length > 0 && resultList.get(0)[0] != null && (Double.parseDouble(resultList.get(0)[0].replace(",",".")) != 0d));

        } catch (Exception e) {
            RaLog.e(TAG, "", e);
        }
        return false;
    }


    /**
     * Like the price lookup, but matched on the adjustment reason id instead of the price, on the
     * current stop's first generated invoice.
     */
    public InvoiceLineDTO retrieveInvoiceLineByWearerInventoryAndLineTypeAndReasonCode(WearerInventoryDTO wearerInventory, int lineType, long reasonCodeId) {
        InvoiceLineDTO invoiceLineDTO = null;
        // A failure in this invoice lookup happens before the try, so it is not caught here.
        InvoiceDTO invoiceDTO = DatabaseHelper.getInstance().getInvoiceDbMgr().getFirstGeneratedInvoiceForCurrentStop();

        try {
            QueryBuilder<InvoiceLineDTO, Long> qBuilder = queryBuilder();
            Where<InvoiceLineDTO, Long> where = qBuilder.where();

            where.eq("wearerInventoryID", wearerInventory.getId())
                    .and()
                    .eq("invoice_id", invoiceDTO)
                    .and()
                    .eq("adjReason_id", reasonCodeId)
                    .and()
                    .eq("lineType", lineType);

            invoiceLineDTO = qBuilder.queryForFirst();
        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return invoiceLineDTO;
    }


    /**
     * Runs across all invoices and returns one line per taxType for the given line type; which row
     * stands for each group is left to the database.
     */
    public List<InvoiceLineDTO> getInvoiceLineGroupedByLineType(int lineType){
        List<InvoiceLineDTO> invoiceLineDTOs = null;
        try {
            String query = "select * from InvoiceLineDTO il where il.lineType = ? group by il.taxType";
            GenericRawResults<InvoiceLineDTO> results = queryRaw(query, getRawRowMapper(), new String[]{String.valueOf(lineType)});
            invoiceLineDTOs = results.getResults();
        }catch (SQLException sqle) {
            RaLog.e(TAG, sqle);
        }
        return invoiceLineDTOs;
    }


    /**
     * Returns the lineType of the line with this id, or 0 when no line has that id or the query
     * fails.
     */
    public int getInvoiceLineTypeByID(long id) {
        InvoiceLineDTO dto = null;
        try {
            dto = queryBuilder().where().eq("id", id).queryForFirst();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return (dto != null) ? dto.getLineType() : 0;
    }

    /**
     * Sums totalTax over an invoice's lines, leaving out lineType 18 and the listed line ids,
     * rounded to the app's amount decimals.
     */
    public double sumTotalTaxForInvoiceLine(long invoiceId, List<Long> invoiceLineIds){
        // Starts as a zero-length array, and a null or empty id list leaves it that way.
        String values[] = {};

        if(invoiceLineIds !=  null && !invoiceLineIds.isEmpty()) {
            values = new String[invoiceLineIds.size()];
            for(int index = 0; index < invoiceLineIds.size(); index++) {
                values[index] = String.valueOf(invoiceLineIds.get(index));
            }
        }

        double total = 0f;
        try {
            // Ids are turned into strings for the notIn clause, which joins with the invoice and
            // type filters.
            QueryBuilder<InvoiceLineDTO, Long> invoiceLineDTOQueryBuilder = queryBuilder();
            invoiceLineDTOQueryBuilder.where()
                    .eq("invoice_id", invoiceId)
                    .and().ne("lineType", 18)
                    .and().notIn("id", values);

            // As in the other totals, the SUM replaces the column list and is read back as one
            // DOUBLE; failure leaves 0.
            invoiceLineDTOQueryBuilder.selectRaw("SUM(totalTax) AS total");
            total = Utils.round(getDoubleValueFromGenericRawResultsDouble(queryRaw(invoiceLineDTOQueryBuilder.prepareStatementString(), new DataType[]{DataType.DOUBLE})), RouteAssistantApp.getNoOfAmountDecimals());
        }catch (SQLException e){
            RaLog.e(TAG, e);
        }
        return total;
    }
}
