package VelroRia;

/**
 *Builds the encoded outcome that the application declares for a received message.
 *
 */

class ModifiedRejectOutcome
    extends OutcomeValue
{
	/**
     *Error condition of a rejected message.
     */
	private java.lang.String rejectCondition = "";

	/**
     *Error description of a rejected message.
     */
	private java.lang.String rejectDescription = "";

    /**
     *The application could not deliver the message.
     */
	private boolean deliveryFailed = false;

    /**
     *The application could not deliver the message here.
     */
	private boolean undeliverableHere = false;

    /**
     *Application specified optional message annotations which are to be included in the modified outcome.
     */
	private java.lang.String modifiedAnnotations = "";

    /**
     *The message outcome as declared by the application.
     */
	private int stage = 0;

    /**
     *Flag to indicate if we are in the message received handler.
     */
	private boolean inHandler = false;

	/**
     *Returns the message outcome.
     *
     *@return the message outcome.
     */
	public int getOutcomeCode() 
    {
		// Maps descriptors back to outcome codes. Descriptors 36..39 return the stage that encode
		// used to produce them; 35 gives 4, and any other descriptor gives -1.
		switch((int)getDescriptorCode())
        {
			case 35:
				return(4);
			case 36:
				return(0);
			case 37:
				return(1);
			case 38:
				return(2);
			case 39:
				return(3);
			default:
				return(-1);
		}
	}

    /**
     *Encodes message outcome bytes.
     *
     *@return encoded bytes of the message outcome
     */
    @Override
    public byte[] encode()
    {
        // stage selects the descriptor: 0→36, 1→37, 2→38, 3→39. Any other stage leaves the
        // descriptor and fields as they were.
        switch(this.stage)
        {
            case 0:
                setDescriptor(createUlong(36L));
                setTypeCode(69);
                break;
            case 1:
                setDescriptor(createUlong(37L));
                setTypeCode(192);
                // Condition and description travel together in field 0, which getRejectCondition
                // and getRejectDescription read back.
                setField(new ErrorCondition(this.rejectCondition, this.rejectDescription), 0);
                break;
            case 2:
                setDescriptor(createUlong(38L));
                setTypeCode(69);
                break;
            case 3:
                setDescriptor(createUlong(39L));
                setTypeCode(192);
                setField(createBoolean(this.deliveryFailed), 0);
                setField(createBoolean(this.undeliverableHere), 1);
                // Annotations are validated here at encode time, not when set. The JSON must be a
                // map, or error 202 is thrown.
                if (!TextUtil.isNullOrEmpty(this.modifiedAnnotations))
                {
                    OutcomeValue msgAnnotations = new OutcomeValue();
                    msgAnnotations.parseJson(this.modifiedAnnotations);
                    if (msgAnnotations.isMap())
                        setField(msgAnnotations, 2);
                    else
                        throw new ComponentException(202, "Invalid JSON supplied for modified message annotations.");
                }
                break;
            default:
                break;
        }

        return super.encode();
    }

	/**
     *Clears the message outcome values reverting them to default values.
     */
	@Override
	public void clear()
    {
		// Also clears inHandler, so the guarded setters fail until setInHandler(true) is called
		// again.
		super.clear();
		this.rejectCondition = "";
		this.rejectDescription = "";
		this.deliveryFailed = false;
		this.undeliverableHere = false;
		this.modifiedAnnotations = "";
		this.stage = 0;
		this.inHandler = false;
	}

	/**
     *Sets the reject condition.
     *
     *@param rejectCondition the reject condition.
     */
	public void setRejectCondition(java.lang.String rejectCondition)
    {
        // Each guarded setter throws error 606 unless called while inHandler is true.
        requireHandler("RejectErrorCondition");
		this.rejectCondition = rejectCondition;
	}

	/**
     *Sets the reject condition description.
     *
     *@param description the reject description.
     */
	public void setRejectDescription(java.lang.String description)
    {
        requireHandler("RejectErrorDescription");
		this.rejectDescription = description;
	}

	/**
     *Sets the delivery failed flag.
     *
     *@param deliveryFailed the delivery failed flag.
     */
	public void setDeliveryFailed(boolean deliveryFailed)
    {
        requireHandler("ModifiedDeliveryFailed");
		this.deliveryFailed = deliveryFailed;
	}

	/**
     *Sets the undeliverable here flag.
     *
     *@param undeliverableHere the undeliverable here flag.
     */
	public void setUndeliverableHere(boolean undeliverableHere)
    {
        requireHandler("ModifiedUndeliverableHere");
		this.undeliverableHere = undeliverableHere;
	}

	/**
     *Sets the message annotations.
     *
     *@param annotations the message annotations.
     */
	public void setModifiedAnnotations(java.lang.String annotations)
    {
        requireHandler("ModifiedMessageAnnotations");
		this.modifiedAnnotations = annotations;
	}

	/**
     *Sets the stage.
     *
     *@param stage message outcome stage.
     */
	public void setStage(int stage)
    {
		// Unlike the other setters, this does not require inHandler.
		this.stage = stage;
	}

	/**
     *Gets the reject condition.
     *
     *@return the reject condition.
     */
	public java.lang.String getRejectCondition()
    {
		// The getters read the encoded fields, not the values set, and return "" or false unless
		// the outcome code matches.
		if(getOutcomeCode() != 1)
			return("");
		ErrorCondition error = ErrorCondition.fromValue(getField(0));
		if(error == null)
			return("");
		else
			return(error.getCondition());
	}

	/**
     *Gets the reject description.
     *
     *@return the reject description.
     */
	public java.lang.String getRejectDescription()
    {
		if(getOutcomeCode() != 1)
			return("");
		ErrorCondition error = ErrorCondition.fromValue(getField(0));
		if(error == null)
			return("");
		else
			return(error.getDescription());
	}

	/**
     *Gets the delivery failed flag.
     *
     *@return the delivery failed flag.
     */
	public boolean isDeliveryFailed()
    {
		// For outcome 3, field 0 holds deliveryFailed and field 1 holds undeliverableHere.
		if(getOutcomeCode() == 3)
			return(getField(0).getBoolean());
		else
			return(false);
	}

	/**
     *Gets the undeliverable here flag.
     *
     *@return the undeliverable here flag.
     */
	public boolean isUndeliverableHere()
    {
		if(getOutcomeCode() == 3)
			return(getField(1).getBoolean());
		else
			return(false);
	}

	/**
     *Gets the message annotations.
     *
     *@param rawJSON whether annotations are encoded in rawJSON or not.
     *@return the message annotations.
     */
	public java.lang.String getModifiedAnnotations(boolean rawJSON)
    {
		if(getOutcomeCode() == 3)
			return(getField(2).toJson(rawJSON));
		else
			return("");
	}

	/**
     *Sets the inHandler flag.
     */
	public void setInHandler(boolean flag)
    {
		inHandler = flag;
	}

	/**
     *Throws an exception if inHandler is false and indicates which operation was being attempted
     *while running outside of the handler callback.
     *
     *@param opName the operation attempted
     */
	private void requireHandler(java.lang.String opName)
    {
		if(!inHandler)
			throw new ComponentException(606, opName + " cannot be set outside of the MessageIn event handler.");
		else
			return;
	}
	
} // eoc ModifiedRejectOutcome
