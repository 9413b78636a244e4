/*
 * Holds raw SQL strings with positional placeholders for invoice adjustment sums and for scanning
 * transport items at a stop; the class cannot be instantiated and has no behaviour. Callers run
 * these strings as raw queries and must bind values in the order the placeholders appear.
 */
package abs.ra.db;

public class PreparedQueries {
	private PreparedQueries() {}
	
	/**
	 * Sums double1 of the transactions linked to one invoice's lines, counting a null double1 as
	 * 0. Binds six transaction types, then the invoice id. The WHERE tests tr.type, so lines
	 * without such a transaction drop out despite the outer join, and with no rows SUM yields null
	 * rather than 0.
	 */
	public static final String GET_AMOUNTS_ADJUSTED_FOR_INVOICE = new StringBuilder().append("select sum(CASE\n             WHEN tr.double1 is not null THEN\n              tr.double1").append("\n             WHEN tr.double1 is null THEN\n              0").append("\n           END)").append("\n  from invoicelineDTO il").append("\n  left outer join transactionDTO tr").append("\n    on tr.invoiceLineDto_id = il.id")
			.append("\n where tr.type in (?, ?, ?, ?, ?, ?)").append("\n   and il.invoice_id = ?").append("\n").toString();

	/**
	 * Same sum, limited to lines of one line type; binds the six types, the invoice id, then the
	 * line type.
	 */
	public static final String GET_AMOUNTS_ADJUSTED_FOR_INVOICEAND_LINETYPE = new StringBuilder().append("select sum(CASE\n             WHEN tr.double1 is not null THEN\n              tr.double1").append("\n             WHEN tr.double1 is null THEN\n              0").append("\n           END)").append("\n  from invoicelineDTO il").append("\n  left outer join transactionDTO tr")
			.append("\n    on tr.invoiceLineDto_id = il.id").append("\n where tr.type in (?, ?, ?, ?, ?, ?)").append("\n   and il.invoice_id = ?").append("\n and il.lineType = ?").toString();

    /**
     * Same sum over lines whose type differs from the bound one, with the same binding order.
     */
    public static final String GET_AMOUNTS_ADJUSTED_FOR_INVOICEAND_NOT_LINETYPE = new StringBuilder().append("select sum(CASE\n             WHEN tr.double1 is not null THEN\n              tr.double1").append("\n             WHEN tr.double1 is null THEN\n              0").append("\n           END)").append("\n  from invoicelineDTO il").append("\n  left outer join transactionDTO tr")
            .append("\n    on tr.invoiceLineDto_id = il.id").append("\n where tr.type in (?, ?, ?, ?, ?, ?)").append("\n   and il.invoice_id = ?").append("\n and il.lineType != ?").toString();

	/**
	 * Like the line-type sum, but it keeps only lines with a nonzero wearer number.
	 */
	public static final String GET_AMOUNTS_FOR_INVOICEAND_AND_LINETYPE_WITH_WEARER = new StringBuilder().append("select sum(CASE\n             WHEN tr.double1 is not null THEN\n              tr.double1").append("\n             WHEN tr.double1 is null THEN\n              0").append("\n           END)").append("\n  from invoicelineDTO il").append("\n  left outer join transactionDTO tr")
			.append("\n    on tr.invoiceLineDto_id = il.id").append("\n where tr.type in (?, ?, ?, ?, ?, ?)").append("\n   and il.invoice_id = ?").append("\n and il.lineType = ? ").append(" and il.wearerNumber != 0").toString();
	
	/**
	 * Counterpart of the query above, keeping only lines whose wearer number is 0.
	 */
	public static final String GET_AMOUNTS_FOR_INVOICEAND_AND_LINETYPE_WITHOUT_WEARER = new StringBuilder().append("select sum(CASE\n             WHEN tr.double1 is not null THEN\n              tr.double1").append("\n             WHEN tr.double1 is null THEN\n              0").append("\n           END)").append("\n  from invoicelineDTO il").append("\n  left outer join transactionDTO tr")
			.append("\n    on tr.invoiceLineDto_id = il.id").append("\n where tr.type in (?, ?, ?, ?, ?, ?)").append("\n   and il.invoice_id = ?").append("\n and il.lineType = ? ").append(" and il.wearerNumber = 0").toString();

	/**
	 * Lists distinct container description and id code pairs for transport items of the bound stop
	 * that no transaction references through long1 and whose id code appears in no transaction's
	 * string1, at any stop. The not-null filter is needed because a NULL in a NOT IN list would
	 * make the test fail for every row.
	 */
	public static final String GET_TRANSPORT_ITEMS_STILL_TO_SCAN = "select DISTINCT ct.description, ti.idcode "+
																" from transportitemDTO ti, stopDTO st, containertypeDTO ct "+
																" where st.id = ti.stopdto_id "+
																" and ti.stopdto_id = ? "+
																" and ti.containertypedto_id=ct.id "+
																" and not exists "+
																" (select * from transactionDTO td where td.long1 = ti.id) AND ti.idcode NOT IN (SELECT t.string1 from TransactionDTO t WHERE t.string1 is not null)";

	/**
	 * For each container type at the bound stop, toDeliver counts distinct transport-item id
	 * codes; for example, three items where two share an id code give 2. The union adds a zero row
	 * for container type 0 when a transaction of the bound type at that stop points to it through
	 * long2. Binds the stop id twice, then the type.
	 */
	public static final String GET_NR_OF_CONTAINERS_TO_DELIV =  new StringBuilder("SELECT x.containertype,")
																.append("\n       x.description,")
																.append("\n       x.toDeliver")
																.append("\n  FROM ( ")
																.append("\n    SELECT ti.containertypedto_id containertype,")
																.append("\n           ct.description description,")
																.append("\n           count( DISTINCT ti.idcode ) AS toDeliver")
																.append("\n      FROM transportitemdto ti, ")
																.append("\n           containertypedto ct")
																.append("\n     WHERE ct.id = ti.containertypedto_id ")
																.append("\n           AND")
																.append("\n           ti.stopdto_id = ?")
																.append("\n          GROUP BY containertype")
																.append("\n    UNION")
																.append("\n    SELECT ti.long2 containertype,")
																.append("\n           ct.description description,")
                                                                .append("\n           0")
																.append("\n      FROM transactiondto ti, ")
																.append("\n           containertypedto ct")
																.append("\n     WHERE ct.id = ti.long2 ")
																.append("\n           AND")
																.append("\n           ti.stopdto_id = ? ")
																.append("\n           AND")
																.append("\n           ti.type = ? ")
																.append("\n\t\t\tAND ")
																.append(" ct.id = 0          GROUP BY containertype")
																.append("\n) x")
																.append("\n")
																.append("\n GROUP BY x.containertype").toString();

			/**
			 * Counts transactions at a stop whose long1 points to a transport item of one
			 * container type; binds the container type id first, then the stop id. Because of the
			 * GROUP BY, zero matches return no row rather than 0.
			 */
			public static final String GET_NR_OF_ITEMS_SCANNED_FOR_CONTAINER_TYPE = "select count(CT.ID)\n"+
																					  "  from TRANSACTIONDTO TD, CONTAINERTYPEDTO CT, TRANSPORTITEMDTO TI\n"+
																					  " where TI.CONTAINERTYPEDTO_ID = CT.ID\n"+
																					  "   and TD.LONG1 = TI.ID\n"+
																					  "   and CT.ID = ?\n"+
																					  "   and TD.STOPDTO_ID = ?\n"+
																					  " group by CT.ID\n";

			/**
			 * Counts transactions of the bound type at the bound stop whose long2 refers to
			 * container type 0; binds the stop id, then the type, and returns no row when nothing
			 * matches.
			 */
			public static final String GET_NR_OF_ITEMS_SCANNED_FOR_CONTAINER_TYPE_UNCHEDULED = new StringBuilder("SELECT count( ct.id )")
																		.append("\n  FROM transactiondto td, ")
																		.append("\n       containertypedto ct")
																		.append("\n WHERE ct.id = td.long2 AND ct.id = 0")
																		.append("\n       AND")
																		.append("\n       td.stopdto_id = ?")
																		.append("\n")
																		.append("\t\t\t\tAND td.type = ?")
																		.append("\n  GROUP BY ct.id").toString();

}
