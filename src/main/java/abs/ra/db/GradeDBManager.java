package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.CustomerDTO;
import abs.ra.dao.GradeDTO;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.ReasonCodeDTO;
import abs.ra.dao.WearerFunctionDTO;
import abs.ra.dao.WearerInventoryDTO;
import abs.ra.util.ABSDateUtils;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class GradeDBManager extends RaBaseDaoImpl<GradeDTO, Long> {
    private static final String TAG = GradeDBManager.class.getName();

    public GradeDBManager(Class<GradeDTO> dataClass) throws SQLException {
        super(dataClass);
    }

    public GradeDBManager(ConnectionSource connectionSource, Class<GradeDTO> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public void inactivateAllRecords() {
        try {
            this.updateRaw("update GradeDTO set activeYN = ?", "0");
        }catch (Exception e) {
            RaLog.e(ContactPersonDBManager.class.getName(), "", e);
        }
    }


    public GradeDTO determineDefaultGrade(CustomerDTO customerDTO, ReasonCodeDTO reasonCodeDTO, WearerFunctionDTO wearerFunctionDTO, WearerInventoryDTO wearerInventoryDTO) {

        GradeDTO gradeDTO = null;

        int compare = LocalDate.now().compareTo(ABSDateUtils.fromLongToLocalDate(customerDTO.getDateActive()).plusDays(customerDTO.getDaysSpecialGrade()));
        if (compare <=0) {
            gradeDTO = customerDTO.getFirstDayGrade();
        }

        //If we are past the first day grade or it does not exist, then we need to perform further processing
        if (gradeDTO == null) {
            //If first issue, then check if customer has a specific first issue grade
            if (reasonCodeDTO != null && reasonCodeDTO.isFirstIssueReason()) {
                gradeDTO = customerDTO.getFirstIssueGrade();
            }

            //If we have a specific grade for a wearer function grade, then we should look if that grade is a higher priority and apply it.
            GradeDTO wearerFunctionSpecialGrade = null;
            if (wearerFunctionDTO!=null) {
                wearerFunctionSpecialGrade = wearerFunctionDTO.getSpecialMinGrade();
            }
            if (wearerFunctionSpecialGrade != null) {
                if (gradeDTO == null || gradeDTO.getPriority() > wearerFunctionSpecialGrade.getPriority()) {
                    gradeDTO = wearerFunctionSpecialGrade;
                }
            }

            //Finally if there is a wearer specific grade, apply it if not null
            GradeDTO wearerSpecialGrade = null;
            if (wearerInventoryDTO!= null) {
                wearerSpecialGrade = wearerInventoryDTO.getSpecialGrade();
            }
            if (wearerSpecialGrade != null) {
                if (gradeDTO == null || gradeDTO.getPriority() > wearerSpecialGrade.getPriority()) {
                    gradeDTO = wearerSpecialGrade;
                }
            }

        }


        //If past all of the above we still don't have a grade, then fall back to the customer's next issue grade
        if (gradeDTO == null) {
            gradeDTO = customerDTO.getNextIssueGrade();
        }

        //If our wearer function has a max grade and the grade we give them is lower in priority
        //Then give them the max grade
        GradeDTO maxWFGrade = null;
        if (wearerFunctionDTO != null) {
            maxWFGrade = wearerFunctionDTO.getSpecialMaxGrade();
        }
        if (gradeDTO != null && maxWFGrade!=null && gradeDTO.getPriority() < wearerFunctionDTO.getSpecialMaxGrade().getPriority()) {
            gradeDTO = wearerFunctionDTO.getSpecialMaxGrade();
        }

        return gradeDTO;
    }

    public List<GradeDTO> getAllGradesOrderByPriority(){
        List<GradeDTO> grades = new ArrayList<GradeDTO>();
        try {
            QueryBuilder<GradeDTO, Long> qb = DatabaseHelper.getInstance().getGradeDBManager().queryBuilder();
            qb.orderBy("priority", true);
            grades = qb.query();
        } catch (SQLException e) {
            RaLog.e(TAG, e);
        }
        return grades;
    }
}
