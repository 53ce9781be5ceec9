update t_order_item set f_name = '{name}' where f_order_id = {orderId}
