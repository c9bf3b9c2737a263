package com.mc.phonescout.common.managers;

import com.mc.obmodel.DataTransaction;
import com.mc.ui.framework.controllers.AutoCommitDataOperation;

/**
 * An open-ended data operation whose transactions can be committed multiple times, plus allowing another hook   
 */
public class PhonescoutAutoCommitDataOperation extends AutoCommitDataOperation
{
  protected final PhonescoutDataManager m_dataManager;


  /**
   * Package-private, so instances come from PhonescoutDataManager.createAutoCommitDataOperation.
   */
  PhonescoutAutoCommitDataOperation(String name, PhonescoutDataManager dataManager)
  {
    super(name, dataManager);
    m_dataManager = dataManager;
  }


  @Override
  protected void processCommittedTransactions(DataTransaction[] transactions)
  {
    // Only delegates for now; subclasses extend this hook.
    super.processCommittedTransactions(transactions);
  }
}
