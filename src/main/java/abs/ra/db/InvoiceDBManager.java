/*
 * Reads, counts and saves invoice rows for delivery stops and routes, keyed by a Long id, on top
 * of a shared base DAO. Per-stop queries filter on the stop foreign key, plus the settle status
 * and the lock flag where needed. Sums are built with the query builder, run as raw SQL and read
 * back as one double. Route totals join the stop table, using the stop manager taken from
 * DatabaseHelper, to limit invoices to one route. Each query method catches every exception, logs
 * it under TAG and returns null, 0, false or a failed status instead of throwing.
 */
package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.InvoiceDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.util.Utils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class InvoiceDBManager extends RaBaseDaoImpl<InvoiceDTO, Long>
{
    /**
     * The full class name is the log tag, so every entry from this manager can be traced to it.
     */
    private static final String TAG = InvoiceDBManager.class.getName();

    public InvoiceDBManager(ConnectionSource cs) throws SQLException
    {
        super(cs, InvoiceDTO.class);
    }

    /**
     * Passes only the entity class, so how the connection source is supplied is up to the base
     * class.
     */
    public InvoiceDBManager(Class<InvoiceDTO> vtData) throws SQLException
    {
        super(vtData);
    }

    /**
     *
     * get All Invoice per Stop
     *
     * @param stopId Stop.
     * @return Invoice List
     */
    public List<InvoiceDTO> getAllInvoicesPerStop(long stopId)
    {
        // Stays null if the query throws, so callers must tell a failure (null) from a stop with
        // no invoices (an empty list).
        List<InvoiceDTO> resToret = null;
        try
        {
            resToret = this.queryBuilder().where().eq("stopDto_id", stopId).query();
        } catch (Exception e)
        {
            RaLog.e(TAG, "Exception during getAllInvoicesPerStop called for stop " + stopId, e);
        }
        return resToret;
    }


    /**
     *
     * get All Invoice which are UN Locked Per Stop
     *
     * @param stopId Stop.
     * @return Invoice List
     */
    public List<InvoiceDTO> getAllInvoicesUnLockedPerStop(long stopId)
    {
        List<InvoiceDTO> resToret = null;
        try
        {
            // A false lock flag keeps out invoices that are locked for auto-settle, so only
            // invoices the driver may still handle are returned.
            resToret = this.queryBuilder().where().eq("stopDto_id", stopId).and().eq("lockAndAutoSettleOnRAB", false).query();
        } catch (Exception e)
        {
            RaLog.e(TAG, "Exception during getAllInvoicesUnLockedPerStop called for stop " + stopId, e);
        }
        return resToret;
    }


    /**
     *
     * get All Invoice which are Not Settled and Locked Per Stop
     *
     * @param stopId Stop.
     * @return Invoice List
     */
    public List<InvoiceDTO> getAllInvoicesNotSettledLockedPerStop(long stopId)
    {
        // Returns only invoices waiting for auto-settle: locked and still at status 0, the reverse
        // lock filter of the unlocked queries.
        List<InvoiceDTO> resToret = null;
        try
        {
            // status 0: not settled
            resToret = this.queryBuilder().where().eq("stopDto_id", stopId).and()
                    .eq("status", 0).and().eq("lockAndAutoSettleOnRAB", true).query();
        } catch (Exception e)
        {
            RaLog.e(TAG, "Exception during getAllInvoicesNotSettledLockedPerStop called for Stop " + stopId, e);
        }
        return resToret;
    }

    /**
     *
     * get the first invoice per stop dto
     *
     * @param stopId Stop.
     * @return first Invoice of the stop, or null
     */
    public InvoiceDTO getInvoicePerStop(long stopId)
    {
        InvoiceDTO resToret = null;
        try
        {
            // No ordering is set, so "first" is whatever row the database yields first, and null
            // means the stop has no invoice.
            resToret = this.queryBuilder().where().eq("stopDto_id", stopId).queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, "Exception during getInvoicePerStop for Stop " + stopId, e);
        }
        return resToret;
    }


    /**
     *
     * verify if the paiement is COD
     *
     * @param stopId Stop.
     * @return true if at least one COD invoice exists for the stop
     */
    public boolean hasCOD(long stopId)
    {
        try
        {
            QueryBuilder qb = queryBuilder();

            Where condition = qb.where();
            // paymentType 1: COD
            condition.eq("stopDto_id", stopId).and().eq("paymentType", 1);

            // For example, a stop with three COD invoices counts 3 and returns true. A query error
            // also falls through to false, so it cannot be told apart from a stop with no COD
            // invoice.
            if (qb.countOf() >= 1)
            {
                return true;
            }
        } catch (Exception e)
        {
            RaLog.e(TAG, "exception during method hasCOD ", e);
        }
        return false;
    }

    /**
     *
     * Create Invoice in DataBase
     *
     * @param invoice Invoice.
     * @return create or update status
     */
    @Override
    public Dao.CreateOrUpdateStatus createOrUpdate(InvoiceDTO invoice)
    {
        Dao.CreateOrUpdateStatus status;
        try
        {
            // Lines held in the plain array are moved into the invoiceLines collection before
            // saving, so they are stored with the invoice.
            if (invoice.getInvoiceLinesArray() != null)
            {
                invoice.getInvoiceLines().addAll(invoice.getInvoiceLinesArray());
            }
            status = super.createOrUpdate(invoice);
        } catch (Exception e)
        {
            RaLog.e(TAG, "Exception during createOrUpdate ", e);
            // The status means not created, not updated, zero rows changed, so callers can check
            // for failure without catching anything.
            status = new Dao.CreateOrUpdateStatus(false, false, 0);
        }
        return status;
    }


    public long countInvoicesNotSettledUnLockedByStop(long stopID)
    {
        long countNotSettledInvoice = 0;
        try
        {
            QueryBuilder qb = queryBuilder();

            Where condition = qb.where();
            // Uses the same filter as getNotSettledInvoicePerStop, so a count above 0 means that
            // method will find an invoice, unless an error occurs.
            condition.eq("stopDto_id", stopID).and().eq("status", 0).and()
                    .eq("lockAndAutoSettleOnRAB", false);
            countNotSettledInvoice = qb.countOf();
        } catch (Exception e)
        {
            RaLog.e(TAG, "exception during countInvoicesNotSettledUnLockedByStop for Stop " + stopID, e);
        }
        return countNotSettledInvoice;
    }

    public long countInvoicesSettledByStop(long stopID)
    {
        // Starts at 0, so a failed query reads the same as a stop with no settled invoices.
        long countSettledInvoices = 0;
        try
        {
            QueryBuilder qb = queryBuilder();

            Where condition = qb.where();
            // status 1: settled
            condition.eq("stopDto_id", stopID).and().eq("status", 1);
            countSettledInvoices = qb.countOf();
        } catch (Exception e)
        {
            RaLog.e(TAG, "exception during countInvoicesSettledByStop for Stop " + stopID, e);
        }
        return countSettledInvoices;
    }

    /**
     *
     * get the invoice to be settled per stop dto
     *
     * @param stopId Stop.
     * @return first not settled, unlocked invoice of the stop, or null
     */
    public InvoiceDTO getNotSettledInvoicePerStop(long stopId)
    {
        InvoiceDTO resToret = null;
        try
        {
            // Picks one open, unlocked invoice in database order. It returns null once every
            // invoice is settled or locked.
            resToret = this.queryBuilder().where().eq("stopDto_id", stopId).and().eq("status", 0).and()
                    .eq("lockAndAutoSettleOnRAB", false).queryForFirst();
        } catch (Exception e)
        {
            RaLog.e(TAG, "Exception during getNotSettledInvoicePerStop for Stop " + stopId, e);
        }
        return resToret;
    }

    public double computePrebilledAmountPerStop(long stopId)
    {
        double amount = 0;

        try
        {

            QueryBuilder qb = this.queryBuilder();
            // Replaces the selected columns with one SUM column, so the raw result has a single
            // value that is read as DOUBLE below.
            qb.selectRaw("SUM(prebilledAmount) AS total");

            Where condition = qb.where();
            condition.eq("stopDto_id", stopId);

            // The builder only prepares the SQL string. queryRaw runs it and maps the one column
            // through the given DataType array.
            GenericRawResults<Object[]> resultsQS = this.queryRaw(qb.prepareStatementString(), new DataType[]{DataType.DOUBLE});
            amount = this.getDoubleValueFromGenericRawResultsDouble(resultsQS);

            // Rounds the floating-point sum to the app's configured number of amount decimals
            // before returning.
            amount = Utils.round(amount, RouteAssistantApp.getNoOfAmountDecimals());

        } catch (Exception e)
        {
            RaLog.e(TAG, "exception during computePrebilledAmountPerStop", e);
            // Resets the amount, so a failure after a partial result still returns 0.
            amount = 0;
        }

        return amount;
    }

    public double computePrebilledAmountPerRoute(long routeId)
    {
        double amount = 0;

        try
        {
            QueryBuilder<InvoiceDTO, Long> qb = this.queryBuilder();

            // The stop builder carries the route filter. Invoices have no route column, so the
            // route is reached through the stop join.
            QueryBuilder sb = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            Where stopCondition = sb.where();
            stopCondition.eq("routeDto_id", routeId);

            qb.selectRaw("SUM(prebilledAmount) AS total");

            // The join links invoices to their stops and adds the stop builder's where clause with
            // AND, so only invoices of the route's stops are summed. Unlike the other sums, this
            // result is not rounded.
            qb.join(sb);

            GenericRawResults<Object[]> resultsQS = this.queryRaw(qb.prepareStatementString(), new DataType[]{DataType.DOUBLE});
            amount = this.getDoubleValueFromGenericRawResultsDouble(resultsQS);


        } catch (Exception e)
        {
            RaLog.e(TAG, "exception during computePrebilledAmountPerRoute", e);
            amount = 0;
        }

        return amount;
    }

    /**
     *
     * compute undeliverable amount for a Route
     *
     * @param routeID Route.
     * @return prebilled Amount of the invoices of undeliverable stops of the route
     */
    @SuppressWarnings("WeakerAccess")
    public double computeUndeliverableAmountPerRoute(long routeID)
    {
        double amount = 0;

        try
        {
            QueryBuilder<InvoiceDTO, Long> qb = this.queryBuilder();

            QueryBuilder sb =  DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            Where stopCondition = sb.where();
            // stop status 2: undeliverable
            stopCondition.eq("routeDto_id", routeID).and().eq("status", 2);

            qb.selectRaw("SUM(prebilledAmount) AS total");
            // Without the join, the stop conditions would be ignored and the sum would cover every
            // invoice in the table.
            qb.join(sb);

            GenericRawResults<Object[]> resultsQS = this.queryRaw(qb.prepareStatementString(), new DataType[]{DataType.DOUBLE});
            amount = this.getDoubleValueFromGenericRawResultsDouble(resultsQS);

            amount = Utils.round(amount, RouteAssistantApp.getNoOfAmountDecimals());

        } catch (Exception e)
        {
            RaLog.e(TAG, "exception during computeUndeliverableAmountPerRoute", e);
            amount = 0;
        }

        return amount;
    }

    /**
     *
     * compute original payThis amount of the COD invoices for a Route
     *
     * @param routeID Route.
     * @return original invoices payThis Amount for the route
     */
    public double computeOriginalPayThisAmountPerRoute(long routeID)
    {
        double amount = 0;

        try
        {
            QueryBuilder<InvoiceDTO, Long> qb = this.queryBuilder();

            QueryBuilder sb = DatabaseHelper.getInstance().getStopDbMgr().queryBuilder();
            Where stopCondition = sb.where();
            stopCondition.eq("routeDto_id", routeID);

            qb.selectRaw("SUM(payThisAmount) AS total");

            Where condition = qb.where();
            // The invoice-side filter keeps only COD invoices, matching paymentType 1 in hasCOD.
            // The join then ANDs in the stop's route condition.
            condition.eq("paymentType", 1);

            qb.join(sb);

            GenericRawResults<Object[]> resultsQS = this.queryRaw(qb.prepareStatementString(), new DataType[]{DataType.DOUBLE});
            amount = this.getDoubleValueFromGenericRawResultsDouble(resultsQS);

            amount = Utils.round(amount, RouteAssistantApp.getNoOfAmountDecimals());


        } catch (Exception e)
        {
            RaLog.e(TAG, "exception during computeOriginalPayThisAmountPerRoute", e);
            amount = 0;
        }

        return amount;
    }



    @SuppressWarnings("WeakerAccess")
    public InvoiceDTO getFirstGeneratedInvoiceForCurrentStop()
    {
        InvoiceDTO resToret = null;
        try
        {
            QueryBuilder qb = queryBuilder();

            // The two eq calls are added without and(), so and(2) below joins them into one AND
            // clause. Without it the where holds two loose clauses and the statement cannot be
            // built.
            Where where = qb.where();
            where.eq("invoiceType", 1);
            where.eq("stopDto_id", RouteAssistantApp.getCurrentStopID());

            where.and(2);

            // Ascending invoiceNumber order makes queryForFirst return the invoice with the lowest
            // number among those of type 1.
            qb.orderBy("invoiceNumber", true);

            // The stop id comes from app state, so the result is for whichever stop is current
            // when this runs. If no invoice matches, the result is null.
            resToret = (InvoiceDTO) qb.queryForFirst();

        } catch (Exception e)
        {
            RaLog.e(TAG, "", e);
        }

        return resToret;
    }
}
