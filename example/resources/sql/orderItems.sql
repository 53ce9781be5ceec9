select f_name, f_qty from t_order_item where f_order_id = {orderId} order by f_name
